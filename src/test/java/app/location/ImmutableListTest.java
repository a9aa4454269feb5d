/*
 * Checks that ImmutableList acts as a read-only java.util.List. Every list is built through
 * copyOf, either directly or through the list helper. The tests cover snapshot copies, shared
 * instances for the whole-list and empty cases, sub-list views and their copies, array conversion,
 * two-way iteration, mutators that throw, equality with other List types, and the exact wording of
 * index errors. No state is shared between tests.
 */
package app.location;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class ImmutableListTest {
    /**
     * Wraps the varargs in Arrays.asList so copyOf receives a List. A null element still reaches
     * copyOf, which is how the first test gets the null-element message.
     */
    private static ImmutableList list(Object... elements) {
        return ImmutableList.copyOf(Arrays.asList(elements));
    }

    @Test
    public void copyOfSnapshotsAndReadsLikeAList() {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b", "c", "b"));
        ImmutableList list = ImmutableList.copyOf(source);
        // Changing the source after the copy checks that copyOf took a snapshot: the list still
        // reads "a" at index 0.
        source.set(0, "z");
        assertEquals(Arrays.asList("a", "b", "c", "b"), list);
        // "b" sits at positions 1 and 3, so indexOf answers the first match (1) and lastIndexOf
        // the last (3).
        assertEquals(1, list.indexOf("b"));
        assertEquals(3, list.lastIndexOf("b"));
        assertFalse(list.contains(null));
        // Copying a list that is already immutable returns the same instance, and copying an empty
        // source returns the shared of() instance.
        assertSame(list, ImmutableList.copyOf(list));
        assertSame(ImmutableList.of(), ImmutableList.copyOf(new ArrayList<>()));
        // The message gives the position of the first null, here 2 for the third element.
        assertEquals("at index 2", assertThrows(NullPointerException.class, () -> list("a", "b", null)).getMessage());
    }

    @Test
    public void subListsAreViewsThatCopyAndConvertToArrays() {
        ImmutableList list = list(0, 1, 2, 3, 4, 5);
        // A sub-list over the full range is the list itself, and an empty range is the shared
        // empty list.
        assertSame(list, list.subList(0, 6));
        assertSame(ImmutableList.of(), list.subList(3, 3));
        // Offsets compose: subList(1, 5) is [1, 2, 3, 4], and its subList(1, 3) is [2, 3].
        ImmutableList inner = list.subList(1, 5).subList(1, 3);
        assertEquals(Arrays.asList(2, 3), inner);
        ImmutableList copy = ImmutableList.copyOf(inner);
        assertEquals(inner, copy);
        // A copy of a partial view is a standalone list, not another view over the larger backing
        // list.
        assertFalse(copy.isPartialView());
        // A target array that is too small makes toArray allocate a new array of the same
        // component type.
        assertArrayEquals(new Integer[] {2, 3}, inner.toArray(new Integer[0]));
        Object[] big = {"x", "x", "x", "x"};
        // A target array that is large enough is filled in place. The slot right after the last
        // element is set to null, as the List contract requires, and "x" at index 3 is left alone.
        assertSame(big, inner.toArray(big));
        assertArrayEquals(new Object[] {2, 3, null, "x"}, big);
        // Copies land at the given offset and answer the index after them.
        Object[] dst = {"x", "x", "x", "x", "x"};
        // [0, 1] lands in slots 1 and 2, so the call answers 3. Then [2, 3] lands in slots 3 and 4
        // and answers 5, and slot 0 keeps its "x".
        assertEquals(3, list(0, 1).copyIntoArray(dst, 1));
        assertEquals(5, inner.copyIntoArray(dst, 3));
        assertArrayEquals(new Object[] {"x", 0, 1, 2, 3}, dst);
    }

    @Test
    public void iteratorsWalkBothWaysAndEveryMutatorThrows() {
        ImmutableList list = list("a", "b");
        // The cursor starts between "a" and "b". After next returns "b", previous returns "b"
        // again because the cursor sits between elements.
        ListIterator it = list.listIterator(1);
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertEquals("b", it.previous());
        assertEquals("a", it.previous());
        assertThrows(NoSuchElementException.class, it::previous);
        // set and remove throw even though the iterator has just returned an element.
        assertThrows(UnsupportedOperationException.class, () -> it.set("x"));
        assertThrows(UnsupportedOperationException.class, it::remove);
        assertThrows(UnsupportedOperationException.class, () -> list.add("c"));
        assertThrows(UnsupportedOperationException.class, list::clear);
        assertFalse(ImmutableList.of().iterator().hasNext());
    }

    @Test
    public void equalsAndHashCodeMatchOtherLists() {
        ImmutableList list = list("a", "b");
        // Equality depends only on elements in order, so a LinkedList can be equal. A Set with the
        // same elements is never equal, per the List contract.
        assertEquals(list, new LinkedList<>(Arrays.asList("a", "b")));
        assertNotEquals(list, new LinkedList<>(Arrays.asList("a", "c")));
        assertNotEquals(list, new HashSet<>(Arrays.asList("a", "b")));
        // hashCode follows the List hashing formula, so it matches Arrays.asList with the same
        // elements.
        assertEquals(Arrays.asList("a", "b").hashCode(), list.hashCode());
    }

    @Test
    public void indexErrorsNameTheIndexAndTheSize() {
        ImmutableList list = list("a", "b", "c");
        assertEquals("index (3) must be less than size (3)", assertThrows(IndexOutOfBoundsException.class, () -> list.get(3)).getMessage());
        assertEquals("index (-1) must not be negative", assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1)).getMessage());
        // On a sub-list the bound is the sub-list's own size, 2, not the parent's 3.
        assertEquals("index (2) must be less than size (2)", assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 2).get(2)).getMessage());
        assertEquals("end index (1) must not be less than start index (2)", assertThrows(IndexOutOfBoundsException.class, () -> list.subList(2, 1)).getMessage());
        assertEquals("end index (4) must not be greater than size (3)", assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 4)).getMessage());
        // listIterator accepts an index equal to the size, so 4 is rejected with "greater than"
        // wording rather than get's "less than" wording.
        assertEquals("index (4) must not be greater than size (3)", assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(4)).getMessage());
    }
}
