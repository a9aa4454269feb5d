/*
 * Exercises WorkConstraintsTracker over WorkManager's battery trackers, feeding battery state in
 * as broadcasts. A sticky battery-changed intent sets the starting state, later broadcasts change
 * it, and idling the main looper delivers them. The tracker then reports met and not-met work ids
 * to the callback, and reset stops those reports. A second test checks that a worker's result
 * future keeps its first value.
 */
package constraints

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.impl.constraints.WorkConstraintsCallback
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import workers.completeWithFailure
import workers.completeWithSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConstraintsTest {

    /**
     * A charging status, with the level given out of a scale of 100.
     */
    private fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)

    @Test
    fun passesOnOnlySpecsNoControllerConstrains() {
        val context = RuntimeEnvironment.getApplication()
        // At 5 of 100 while charging, "a" (charging only) is met and "b" (also battery not low) is
        // not, as the first asserts show.
        context.sendStickyBroadcast(battery(5))
        val met = mutableListOf<List<String>>()
        val notMet = mutableListOf<List<String>>()
        val callback = object : WorkConstraintsCallback {
            override fun onAllConstraintsMet(workSpecs: List<WorkSpec>) { met += workSpecs.map { it.id } }
            override fun onAllConstraintsNotMet(workSpecs: List<WorkSpec>) { notMet += workSpecs.map { it.id } }
        }
        // The task executor runs each task at once on the calling thread, so replace reports to
        // the callback before it returns.
        val tracker = WorkConstraintsTracker(Trackers(context, WorkManagerTaskExecutor { it.run() }), callback)
        val charging = Constraints.Builder().setRequiresCharging(true)
        // "a" is built before the shared builder also requires battery not low, so only "b"
        // carries that constraint.
        tracker.replace(listOf(
            WorkSpec(id = "a", workerClassName = "W", constraints = charging.build()),
            WorkSpec(id = "b", workerClassName = "W", constraints = charging.setRequiresBatteryNotLow(true).build())
        ))
        assertEquals(listOf(listOf("a")), met)
        assertEquals(listOf(listOf("b")), notMet)
        assertFalse(tracker.areAllConstraintsMet("b"))

        // A battery-okay broadcast makes "b" met; receivers are dispatched on the main looper,
        // hence the idle.
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_OKAY))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("b"), met.last())

        tracker.reset()
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        shadowOf(Looper.getMainLooper()).idle()
        // After reset, the low-battery broadcast adds no not-met report.
        assertEquals(1, notMet.size)
        assertTrue(tracker.areAllConstraintsMet("b"))
    }

    @Test
    fun theWorkerResultIsSetOnce() {
        val future = SettableFuture.create<ListenableWorker.Result>()
        assertTrue(completeWithSuccess(future))
        // The future already holds success, so the failure completion is refused and returns
        // false.
        assertFalse(completeWithFailure(future))
        assertEquals(ListenableWorker.Result.success(), future.get())
    }
}
