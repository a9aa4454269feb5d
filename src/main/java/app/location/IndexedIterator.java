/*
 * List iterator over positions 0 to size - 1. It keeps a cursor between elements and asks
 * subclasses for the element at an index through elementAt. The size is captured once at
 * construction.
 */
package app.location;

import java.util.NoSuchElementException;

abstract class IndexedIterator extends UnmodifiableListIterator {
    private final int size;
    /**
     * Cursor in the range 0 to size: next returns elementAt(index) and then advances, while
     * previous steps back first and then returns that element. For example, at index 2, next
     * yields element 2 and nextIndex becomes 3; previous from 3 then yields element 2 again.
     */
    private int index;

    protected abstract Object elementAt(int i);

    protected IndexedIterator(int size, int index) {
        IndexChecks.checkPositionIndex(index, size, "index");
        this.size = size;
        this.index = index;
    }

    public final boolean hasNext() {
        return this.index < this.size;
    }

    public final Object next() {
        if (hasNext()) {
            int i = this.index;
            this.index = i + 1;
            return elementAt(i);
        }
        throw new NoSuchElementException();
    }

    public final int nextIndex() {
        return this.index;
    }

    public final boolean hasPrevious() {
        return this.index > 0;
    }

    public final Object previous() {
        if (hasPrevious()) {
            int i = this.index - 1;
            this.index = i;
            return elementAt(i);
        }
        throw new NoSuchElementException();
    }

    public final int previousIndex() {
        return this.index - 1;
    }
}
