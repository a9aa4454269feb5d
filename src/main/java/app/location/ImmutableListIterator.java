/*
 * Binds IndexedIterator to an ImmutableList. The size is taken once at construction, and each
 * element is read with get.
 */
package app.location;

final class ImmutableListIterator extends IndexedIterator {

    private final ImmutableList list;

    ImmutableListIterator(ImmutableList list, int i) {
        super(list.size(), i);
        this.list = list;
    }

    protected final Object elementAt(int i) {
        return this.list.get(i);
    }
}
