/*
 * Renders a millisecond count as compact text such as 1d2h3m4s5ms, using days, hours, minutes,
 * seconds and milliseconds and leaving out every unit whose value is zero.
 */
package app.location;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DurationFormatter {

    private static final SimpleDateFormat FORMAT_WITH_MILLIS = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT);

    private static final StringBuilder BUILDER = new StringBuilder(33);

    public static String formatDuration(long duration) {
        // BUILDER is one shared static buffer, so the lock covers clearing, filling and copying it
        // out; without it two threads could interleave their text.
        synchronized(BUILDER) {
            BUILDER.setLength(0);
            appendDuration(duration, BUILDER);
            return BUILDER.toString();
        }
    }

    public static void appendDuration(long duration, StringBuilder builder) {
        // Zero is the only input that prints a unit with value zero; every other path prints only
        // non-zero units.
        if(duration == 0L) {
            builder.append("0s");
            return;
        }

        builder.ensureCapacity(builder.length() + 27);

        boolean overflow = false;
        // Negative values get a leading minus and are then formatted by magnitude, so -1500
        // becomes -1s500ms.
        if(duration < 0L) {
            builder.append("-");
            if(duration != Long.MIN_VALUE)
                duration = -duration;
            else {
                // Long.MIN_VALUE cannot be negated; the remainder is corrected below.
                duration = Long.MAX_VALUE;
                overflow = true;
            }
        }

        // Example: 90061001 gives 1d and leaves 3661001, which then yields 1h, 1m, 1s and 1ms, so
        // the text is 1d1h1m1s1ms.
        if(duration >= 86400000L) {
            builder.append(duration / 86400000L);
            builder.append("d");
            duration %= 86400000L;
        }

        // For Long.MIN_VALUE the day count from Long.MAX_VALUE is the same, but that remainder,
        // 25975807, is one short; 25975808 is the true remainder of 2^63, so the text ends
        // 7h12m55s808ms.
        if(true == overflow)
            duration = 25975808L;

        if(duration >= 3600000L) {
            builder.append(duration / 3600000L);
            builder.append("h");
            duration %= 3600000L;
        }

        if(duration >= 60000L) {
            builder.append(duration / 60000L);
            builder.append("m");
            duration %= 60000L;
        }

        if(duration >= 1000L) {
            builder.append(duration / 1000L);
            builder.append("s");
            duration %= 1000L;
        }

        // A zero remainder adds nothing, so 60000 prints just 1m.
        if(duration > 0L) {
            builder.append(duration);
            builder.append("ms");
        }
    }
}
