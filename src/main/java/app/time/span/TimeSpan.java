/*
 * Stores start and end as raw milliseconds and builds Timestamp objects only when resolve() runs;
 * before that call, getStart and getEnd return null.
 */
package app.time.span;

public class TimeSpan {
    private final long startMillis;
    private final long endMillis;

    private Timestamp start;
    private Timestamp end;

    public TimeSpan(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getEnd() {
        return end;
    }

    public void resolve() {
        start = Timestamp.of(startMillis);
        end = Timestamp.of(endMillis);
    }
}
