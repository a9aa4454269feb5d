/*
 * Equality that accepts null: true for the same reference, or when the first object is non-null
 * and equals the second.
 */
package app.location;

public final class ObjectUtils extends ObjectUtilsBase {

    public static boolean equal(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }
}
