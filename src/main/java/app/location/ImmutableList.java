/*
 * Immutable random-access list. Subclasses supply get and size, and this class builds searching,
 * equality, hashing, sublists and list iterators on top of them. Empty results share
 * RegularImmutableList.EMPTY and EMPTY_ITERATOR. copyOf and asImmutableList produce array-backed
 * RegularImmutableList instances, while subList returns SubList views.
 */
package app.location;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    /**
     * Shared by every empty list; listIterator returns it instead of allocating a new iterator.
     */
    private static final UnmodifiableListIterator EMPTY_ITERATOR = new ImmutableListIterator(RegularImmutableList.EMPTY, 0);

    public static ImmutableList of() {
        return RegularImmutableList.EMPTY;
    }

    /**
     * The array is stored without copying, so callers must not modify it afterwards. A length of 0
     * maps to the shared EMPTY list.
     */
    static ImmutableList asImmutableList(Object[] elements, int length) {
        return length == 0 ? RegularImmutableList.EMPTY : new RegularImmutableList(elements, length);
    }

    ImmutableList() {
    }

    public static ImmutableList copyOf(Collection collection) {
        // Another immutable collection is reused through asList, unless it is a partial view. A
        // partial view is copied so that the result is backed by an array holding exactly its own
        // elements.
        if (collection instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) collection).asList();
            if (list.isPartialView()) {
                Object[] array = list.toArray();
                list = asImmutableList(array, array.length);
            }
            return list;
        } else {
            // Other collections are snapshotted with toArray. The snapshot is rejected if any
            // element is null, and the message names the first null index, for example "at index
            // 2".
            Object[] array = collection.toArray();
            int length = array.length;
            for (int i = 0; i < length; i++) {
                if (array[i] == null) {
                    throw new NullPointerException("at index " + i);
                }
            }
            return asImmutableList(array, length);
        }
    }

    /**
     * Generic element-by-element copy through get; it returns the index just past the last slot
     * written.
     */
    int copyIntoArray(Object[] dst, int offset) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[offset + i] = get(i);
        }
        return offset + size;
    }

    public final int indexOf(Object obj) {
        // A null argument is reported as absent without scanning.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        int size = size();
        // Scans backwards from size - 1 down to 0, reusing size as the index.
        for (size -= 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Deprecated
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    public ImmutableList subList(int fromIndex, int toIndex) {
        // IndexChecks validates the range against size before any view is created.
        IndexChecks.checkPositionIndexes(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        // The full range returns this list and an empty range returns the shared EMPTY. For
        // example, subList(2, 5) on a 10-element list becomes a SubList with offset 2 and length
        // 3.
        if (length == size()) {
            return this;
        }
        switch (length) {
            case 0:
                return RegularImmutableList.EMPTY;
            default:
                return new SubList(this, fromIndex, length);
        }
    }

    public final Iterator iterator() {
        return listIterator(0);
    }

    @Deprecated
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final boolean addAll(int index, Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    public final boolean contains(Object object) {
        return indexOf(object) >= 0;
    }

    public final ListIterator listIterator() {
        return listIterator(0);
    }

    public final UnmodifiableListIterator listIterator(int index) {
        IndexChecks.checkPositionIndex(index, size(), "index");
        // An empty list gets the shared EMPTY_ITERATOR whatever the index.
        return isEmpty() ? EMPTY_ITERATOR : new ImmutableListIterator(this, index);
    }

    /**
     * Equal to any List holding the same elements in the same order, which matches the List.equals
     * contract.
     */
    public final boolean equals(Object other) {
        boolean matches = true;

        if (other == this) {
            return true;
        }
        if (!(other instanceof List)) {
            return false;
        }
        List that = (List) other;
        int size = size();
        if (size != that.size()) {
            return false;
        }
        // Random-access lists are compared index by index, and other lists by walking both
        // iterators. The final hasNext check rejects a list whose iterator yields more elements
        // than this list has.
        if (that instanceof RandomAccess) {
            for (int i = 0; i < size; i++) {
                if (!ObjectUtils.equal(get(i), that.get(i))) {
                    return false;
                }
            }
            return true;
        }
        Iterator it1 = iterator();
        Iterator it2 = that.iterator();
        while (it1.hasNext()) {
            if (!it2.hasNext() || !ObjectUtils.equal(it1.next(), it2.next())) {
                matches = false;
                break;
            }
        }
        if (matches && !it2.hasNext()) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = 1;
        int size = size();
        for (int j = 0; j < size; j++) {
            // Standard List hash, 31 * h + element hash for each element; applying ^ -1 twice
            // restores the value. Example: elements with hash codes 2 and 5 give (31 + 2) * 31 + 5
            // = 1028.
            hashCode = (((hashCode * 31) + get(j).hashCode()) ^ -1) ^ -1;
        }
        return hashCode;
    }

    @Deprecated
    public final ImmutableList asList() {
        return this;
    }

    public final UnmodifiableIterator unmodifiableIterator() {
        return listIterator(0);
    }
}
