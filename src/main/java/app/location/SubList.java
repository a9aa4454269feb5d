/*
 * Read-only window of length elements starting at offset in a parent ImmutableList. get shifts
 * indexes by offset, and the internal array range is derived from the parent's. Nested sublists
 * are taken from the parent directly, so views do not stack.
 */
package app.location;

final class SubList extends ImmutableList {
    final ImmutableList parent;
    final transient int length;
    final transient int offset;

    SubList(ImmutableList parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    final int internalArrayEnd() {
        // The end is the parent's start plus offset plus length. For example, parent start 0,
        // offset 2 and length 3 give the slice [2, 5).
        return this.offset + this.length + this.parent.internalArrayStart();
    }

    final int internalArrayStart() {
        return this.parent.internalArrayStart() + this.offset;
    }

    public final Object get(int i) {
        IndexChecks.checkElementIndex(i, this.length, "index");
        return this.parent.get(i + this.offset);
    }

    final boolean isPartialView() {
        return true;
    }

    final Object[] internalArray() {
        return this.parent.internalArray();
    }

    public final int size() {
        return this.length;
    }

    public final ImmutableList subList(int fromIndex, int toIndex) {
        IndexChecks.checkPositionIndexes(fromIndex, toIndex, size());
        ImmutableList parent = this.parent;
        int parentOffset = this.offset;
        // Example: subList(1, 3) on a view with offset 2 asks the parent for subList(3, 5).
        return parent.subList(fromIndex + parentOffset, toIndex + parentOffset);
    }
}
