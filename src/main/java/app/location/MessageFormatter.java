/*
 * Lenient string formatting. Each argument is first converted to text, then each %s in the
 * template is replaced in order. Arguments left over after the placeholders run out are appended
 * in square brackets.
 */
package app.location;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageFormatter {

    public static String format(String template, Object... args) {
        String result;
        String valueOf;
        // Converts args in place, so the caller's array is overwritten with strings. Null becomes
        // "null". A toString that throws is logged as a warning and replaced by a marker built
        // from the class name, the identity hash and the exception class.
        for (int i = 0; i < args.length; i++) {
            Object obj = args[i];
            if (obj == null) {
                result = "null";
            } else {
                try {
                    result = obj.toString();
                } catch (Exception e) {
                    String className = String.valueOf(obj.getClass().getName());
                    String identityHash = String.valueOf(Integer.toHexString(System.identityHashCode(obj)));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for " + className + "@" + identityHash, e);
                    valueOf = String.valueOf(obj.getClass().getName());
                    result = "<" + valueOf + "@" + Integer.toHexString(System.identityHashCode(obj)) + " threw " + e.getClass().getName() + ">";
                }
            }
            args[i] = result;
        }
        // Capacity allows 16 characters per argument on top of the template length.
        StringBuilder stringBuilder = new StringBuilder(template.length() + (args.length * 16));
        int i = 0;
        int templateStart = 0;
        while (i < args.length) {
            // Only the literal %s is a placeholder; any other % sequence is copied unchanged.
            int indexOf = template.indexOf("%s", templateStart);
            if (indexOf == -1) {
                break;
            }
            stringBuilder.append(template, templateStart, indexOf);
            stringBuilder.append(args[i]);
            templateStart = indexOf + 2;
            i++;
        }
        // Appends the text after the last placeholder used, or the whole template when none
        // matched.
        stringBuilder.append(template, templateStart, template.length());
        // Example: format("a %s b", 1, 2) gives "a 1 b [2]". With fewer arguments than
        // placeholders, the extra %s stay in the output.
        if (i < args.length) {
            stringBuilder.append(" [");
            stringBuilder.append(args[i]);
            for (i = i + 1; i < args.length; i++) {
                stringBuilder.append(", ");
                stringBuilder.append(args[i]);
            }
            stringBuilder.append(']');
        }
        return stringBuilder.toString();
    }
}
