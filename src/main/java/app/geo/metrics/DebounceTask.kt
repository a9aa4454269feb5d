package app.geo.metrics

import kotlinx.coroutines.runBlocking
import java.util.TimerTask

class DebounceTask<T>(
    var value: T?,
    private val onValueChanged: (value: T) -> Unit,
    private val block: (suspend () -> T?)?,
    private val onFinish: (result: T?) -> Unit,
) : TimerTask() {

    override fun run() {
        // as we cannot await something from a timer schedule we simply do it in a coroutine
        runBlocking {
            (value ?: block?.invoke())?.let { onValueChanged(it) }
            // Passes value, not block's result, so the next task starts from the stored value.
            onFinish(value)
        }
    }
}
