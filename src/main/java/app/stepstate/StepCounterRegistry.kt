/*
 * Keeps two observable values, the started flag and today's count, in a singleton, so every
 * component sees the same instances. stepCountState and stepCountSource return the very same
 * object, so a value set through one reaches the listeners added through the other.
 */
package app.stepstate

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The step counter's in-memory state, shared by the plugin, the sensor listener and its timer.
 * Values are set from any thread and read back at once; listeners always run on the main thread,
 * where the Flutter event sink may be called.
 */
object StepCounterRegistry {
    private val started = RegistryValue<Boolean>()
    private val stepCount = RegistryValue<Int>()

    fun startedState(): RegistryValue<Boolean> = started

    fun stepCountState(): RegistryValue<Int> = stepCount

    /** Today's step count as it is published: each value set on stepCountState reaches its listeners. */
    fun stepCountSource(): RegistryValue<Int> = stepCount

    class RegistryValue<T : Any> {
        private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

        @Volatile
        var value: T? = null
            set(newValue) {
                field = newValue
                // Every value set is handed on, even when it equals the last one: the polling
                // timer re-emits the last count this way.
                if (newValue != null) {
                    // Setting null stores it but notifies no one. Delivery is posted, so it runs
                    // later. A listener may be handed a value that a newer set has already
                    // replaced, and the list is read when the post runs, so listeners added in
                    // between are called too.
                    Handler(Looper.getMainLooper()).post { listeners.forEach { it(newValue) } }
                }
            }

        fun addListener(listener: (T) -> Unit) {
            listeners.add(listener)
        }

        fun removeListener(listener: (T) -> Unit) {
            listeners.remove(listener)
        }
    }
}
