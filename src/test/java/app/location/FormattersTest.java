/*
 * Checks two formatters. MessageFormatter fills %s placeholders in order, writes null as null,
 * leaves unfilled placeholders, lists extra arguments in brackets and marks a throwing toString.
 * DurationFormatter writes milliseconds as signed units from days to milliseconds, skipping zero
 * units.
 */
package app.location;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormattersTest {
    @Test
    public void formatFillsPlaceholdersInOrderAndListsTheRest() {
        assertEquals("x=1 [2, 3]", MessageFormatter.format("x=%s", 1, 2, 3));
        assertEquals("a null b %s", MessageFormatter.format("a %s b %s", (Object) null));
        Object broken = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        String text = MessageFormatter.format("v=%s", broken);
        assertTrue(text, text.startsWith("v=<") && text.endsWith(" threw java.lang.IllegalStateException>"));
    }

    @Test
    public void durationsAreCompactSignedAndSkipZeroUnits() {
        assertEquals("0s", DurationFormatter.formatDuration(0));
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, one of each unit.
        assertEquals("1d1h1m1s1ms", DurationFormatter.formatDuration(90061001L));
        assertEquals("1h", DurationFormatter.formatDuration(3600000L));
        assertEquals("-1m500ms", DurationFormatter.formatDuration(-60500L));
        assertEquals("106751991167d7h12m55s807ms", DurationFormatter.formatDuration(Long.MAX_VALUE));
        // MIN_VALUE ends in 808 ms, one more than MAX_VALUE's 807, so its magnitude is formatted
        // without overflowing.
        assertEquals("-106751991167d7h12m55s808ms", DurationFormatter.formatDuration(Long.MIN_VALUE));
        StringBuilder builder = new StringBuilder("t=");
        DurationFormatter.appendDuration(5L, builder);
        assertEquals("t=5ms", builder.toString());
    }
}
