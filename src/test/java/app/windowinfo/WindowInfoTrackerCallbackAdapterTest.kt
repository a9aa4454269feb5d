/*
 * Checks that WindowInfoTrackerCallbackAdapter turns a tracker's layout-info flow into callbacks
 * that run on the listener's executor and stop after removeListener. The consumer records each
 * value, together with the name of the thread that delivered it, in a blocking queue. The test
 * polls that queue to wait for the asynchronous deliveries.
 */
package app.windowinfo

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowInfoTrackerCallbackAdapterTest {

    @Test
    fun deliversLayoutInfosOnTheExecutorUntilRemoved() {
        // A replay of one keeps `first`, emitted before any listener exists, so the collection
        // that addListener starts still receives it.
        val infos = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
        val adapter = WindowInfoTrackerCallbackAdapter(object : WindowInfoTracker {
            override fun windowLayoutInfo(activity: Activity) = infos
        })
        // The recorded thread name proves delivery ran on this executor, since it owns the only
        // thread with that name.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "consumer-executor") }
        val received = LinkedBlockingQueue<Pair<String, WindowLayoutInfo>>()
        val consumer = Consumer<WindowLayoutInfo> { received += Thread.currentThread().name to it }
        val first = WindowLayoutInfo(emptyList())
        val second = WindowLayoutInfo(emptyList())
        infos.tryEmit(first)

        adapter.addListener(Robolectric.buildActivity(Activity::class.java).get(), executor, consumer)
        val (thread, info) = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals("consumer-executor", thread)
        assertSame(first, info)
        infos.tryEmit(second)
        assertSame(second, received.poll(5, TimeUnit.SECONDS)!!.second)

        adapter.removeListener(consumer)
        infos.tryEmit(WindowLayoutInfo(emptyList()))
        // With the listener removed, 300 ms without a delivery is taken as proof that the new
        // emission was not passed on.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))
        executor.shutdown()
    }
}
