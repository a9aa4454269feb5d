/*
 * Combines Settable with Kotlin's Function0 and declares get() returning V.
 */
package app.types.generic;

import kotlin.jvm.functions.Function0;

public interface ValueSupplier<V> extends Settable<V>, Function0<V> {

    V get();
}
