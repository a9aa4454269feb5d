/*
 * Wraps a WindowInfoTracker so callers can receive window layout updates through Consumer
 * callbacks instead of collecting a Flow. addListener launches a coroutine on a dispatcher built
 * from the given executor; it collects the activity's layout flow and forwards each value to the
 * consumer. removeListener cancels that coroutine. The consumer-to-Job map, guarded by the lock,
 * lets the two calls pair up from any thread.
 */
package app.windowinfo

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class WindowInfoTrackerCallbackAdapter(private val tracker: WindowInfoTracker) : WindowInfoTracker by tracker {
    /*
     * Guards [listeners], which ties each [Consumer] to the [Job] collecting for it,
     * so that removing a [Consumer] cancels the right [Job].
     */
    private val lock = ReentrantLock()
    private val listeners = mutableMapOf<Consumer<*>, Job>()

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        return tracker.windowLayoutInfo(activity)
    }

    fun addListener(
        activity: Activity,
        executor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        addListenerLocked(executor, consumer, flow = tracker.windowLayoutInfo(activity))
    }

    fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        removeListenerLocked(consumer)
    }

    private fun <T> addListenerLocked(
        executor: Executor,
        consumer: Consumer<T>,
        flow: Flow<T>
    ) {
        lock.withLock {
            // A second add with the same consumer is ignored, even for another activity or
            // executor, and the first registration stays active.
            if (listeners[consumer] == null) {
                // Each listener gets its own scope with no parent job, so only removeListener
                // stops its collection.
                val consumerScope = CoroutineScope(executor.asCoroutineDispatcher())
                listeners[consumer] = consumerScope.launch {
                    flow.collect(ConsumerForwarder(consumer))
                }
            }
        }
    }

    private fun removeListenerLocked(consumer: Consumer<*>) {
        lock.withLock {
            // Removing a consumer that was never added finds no Job and does nothing.
            listeners[consumer]?.apply { cancel() }
            listeners.remove(consumer)
        }
    }

    /**
     * emit runs on the collecting coroutine's dispatcher, so accept is called on the executor
     * given to addListener.
     */
    class ConsumerForwarder<T>(val consumer: Consumer<T>) : FlowCollector<T> {
        override suspend fun emit(value: T) = consumer.accept(value)
    }
}
