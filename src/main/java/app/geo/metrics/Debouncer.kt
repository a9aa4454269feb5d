package app.geo.metrics

import android.content.Context
import logging.DeviceLogger
import java.util.Timer

class Debouncer<T>(
    private val delayMillis: Long,
    private val onValueChanged: (value: T) -> Unit,
    private val block: (suspend () -> T?)? = null,
    private val active: Boolean = true,
    context: Context,
) {


    private val timer = Timer("Timer ${hashCode()} for $delayMillis milliseconds")

    /**
     * The first run starts with no value, so only block can supply one.
     */
    private var task: DebounceTask<T> = createTask(null, delayMillis, context)

    init {
        timer.schedule(task, delayMillis)
    }

    private fun createTask(
        value: T?,
        delay: Long,
        context: Context
    ): DebounceTask<T> = DebounceTask(value, onValueChanged, block, {
        if (active) {
            // A TimerTask cannot be scheduled twice, so each run chains a fresh task carrying the
            // last value.
            // Under the lock that updateValue takes, so a value set while this run ends is kept.
            synchronized(this@Debouncer) { task = createTask(task.value, delay, context) }
            try {
                timer.schedule(task, delay)
            } catch (throwable: Throwable) {
                // An IllegalStateException is expected when cancel() stopped the timer during a
                // run, so it is not logged.
                if (throwable !is IllegalStateException) {
                    DeviceLogger.logError(
                        context, (throwable.message ?: "Something unexpected happened"), throwable
                    )
                }
            }
        } else cancel()
    })

    fun cancel() {
        task.cancel()
        timer.cancel()
    }

    fun updateValue(value: T) {
        // A value set after a run is copied into the next task when that run finishes.
        synchronized(this) { task.value = value }
    }
}
