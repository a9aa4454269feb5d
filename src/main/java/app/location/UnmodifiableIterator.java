package app.location;

import java.util.Iterator;

/**
 * Iterator base whose final remove always throws UnsupportedOperationException.
 */
public abstract class UnmodifiableIterator implements Iterator {
    protected UnmodifiableIterator() {
    }

    @Deprecated
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
