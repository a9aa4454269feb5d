package app.flow

import app.emitter.Emitter
import kotlin.coroutines.Continuation

/**
 * Callers pass the continuation themselves. The result may be a suspension marker rather than
 * Unit.
 */
internal object EmitterHolder {
    // Emitter.emit seen as a plain three-argument function that takes the continuation explicitly
    @Suppress("UNCHECKED_CAST")
    val emitter: Function3<Emitter<Any?>, Any?, Continuation<Unit>, Any?> =
        Emitter<Any?>::emit as Function3<Emitter<Any?>, Any?, Continuation<Unit>, Any?>
}
