/*
 * Array-backed ImmutableList whose elements are the first size slots of array. Because its slice
 * always starts at 0, toArray and copyIntoArray can copy straight from it with System.arraycopy.
 */
package app.location;

final class RegularImmutableList extends ImmutableList {
    /**
     * Shared empty instance, used by of, asImmutableList and subList.
     */
    static final ImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);
    final transient Object[] array;
    private final transient int size;

    RegularImmutableList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    final int internalArrayEnd() {
        return this.size;
    }

    final int internalArrayStart() {
        return 0;
    }

    final int copyIntoArray(Object[] dst, int offset) {
        System.arraycopy(this.array, 0, dst, offset, this.size);
        return offset + this.size;
    }

    public final int size() {
        return this.size;
    }

    final Object[] internalArray() {
        return this.array;
    }

    @Override
    public final Object get(int i) {
        IndexChecks.checkElementIndex(i, this.size, "index");
        Object result = this.array[i];
        // Calling getClass() throws NullPointerException for a null slot, so get never returns
        // null.
        result.getClass();

        return result;
    }

    final boolean isPartialView() {
        return false;
    }
}
