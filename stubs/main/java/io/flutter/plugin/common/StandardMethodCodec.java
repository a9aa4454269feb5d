// Flutter engine stand-in (not served): the codec is named by channels; the stand-in messenger hands values on as they are.
package io.flutter.plugin.common;

/**
 * No encode methods, unlike Flutter.
 */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
