/*
 * Adds the ListIterator contract on top of UnmodifiableIterator. add and set are final and always
 * throw UnsupportedOperationException, so no subclass can mutate through this iterator.
 */
package app.location;

import java.util.ListIterator;

public abstract class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator {
    protected UnmodifiableListIterator() {
    }

    @Deprecated
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }
}
