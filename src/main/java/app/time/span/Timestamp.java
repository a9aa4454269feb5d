/*
 * Wraps a millisecond count as a value: two instances with the same count are equal and hash
 * alike, so they work as map keys and set members.
 */
package app.time.span;

/** A point in time, in milliseconds since the epoch. */
public final class Timestamp {
    private final long millis;

    private Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp of(long millis) {
        return new Timestamp(millis);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && ((Timestamp) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
