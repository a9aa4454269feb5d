/*
 * Read-only base collection: each mutator is final and throws UnsupportedOperationException, and
 * iteration goes through unmodifiableIterator. Subclasses supply size. Array-backed subclasses
 * also expose their internal array with its start and end, so toArray can copy that slice
 * directly; otherwise copyIntoArray fills the destination.
 */
package app.location;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable {
    /**
     * Zero-length seed that makes toArray() return a plain Object[] holding exactly size elements.
     * For an empty collection, this shared array itself is returned.
     */
    private static final Object[] EMPTY_ARRAY;

    public abstract UnmodifiableIterator unmodifiableIterator();

    /**
     * True when the instance views only part of a larger backing store; ImmutableList.copyOf
     * copies such views instead of sharing them.
     */
    abstract boolean isPartialView();

    ImmutableCollection() {
    }

    public ImmutableList asList() {
        throw null;
    }

    public Iterator iterator() {
        return unmodifiableIterator();
    }

    public final Object[] toArray() {
        return toArray(EMPTY_ARRAY);
    }

    /**
     * Follows the Collection.toArray(T[]) contract. An array that is too short is replaced by a
     * new one of the same component type, and a longer one gets null just after the last element.
     * Example: size 3 with a length-5 array fills slots 0 to 2 and sets slot 3 to null.
     */
    public final Object[] toArray(Object[] other) {
        Objects.requireNonNull(other);
        int size = size();
        int length = other.length;
        if (length < size) {
            Object[] a = internalArray();
            // Array-backed subclasses copy their slice in one step, with the runtime array type
            // taken from other.
            if (a != null) {
                return Arrays.copyOfRange(a, internalArrayStart(), internalArrayEnd(), other.getClass());
            }
            other = (Object[]) Array.newInstance(other.getClass().getComponentType(), size);
        } else if (length > size) {
            other[size] = null;
        }
        copyIntoArray(other, 0);
        return other;
    }

    Object[] internalArray() {
        throw null;
    }

    int internalArrayStart() {
        throw null;
    }

    int internalArrayEnd() {
        throw null;
    }

    int copyIntoArray(Object[] dst, int offset) {
        throw null;
    }

    static {
        EMPTY_ARRAY = new Object[0];
    }

    @Deprecated
    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
