package app.geofence

import android.content.Context
import androidx.work.b_2
import fr.melterix.melterix_motion.sdk.geofence.tasks.OneTimeGeofenceRegisterTask
import j1.f_2
import logging.DeviceLogger
import z0.e_2
import z0.m_2
import z0.o_2

/**
 * Queues the one-off geofence registration under a fixed unique work name.
 */
class OneTimeGeofenceScheduler(
        private val context: Context,
        private val workManager: f_2,
) {

    fun buildRegisterRequest(
            timeout: Long?,
    ): m_2 {
        val builder =
                m_2.a_2(OneTimeGeofenceRegisterTask::class.java)
                        .a("melterix_motion_geofence_register_initial_task")
                        .k(o_2.RUN_AS_NON_EXPEDITED_WORK_REQUEST)

        // With a null timeout no input data is set, so the task finds no geofenceRegisterTimeout
        // key.
        timeout?.let {
            val inputData = b_2.a_2().g("geofenceRegisterTimeout", it).a()
            builder.n(inputData)
        }

        return builder.b()
    }

    fun enqueue(
            timeout: Long? = null,
    ) {
        val request = buildRegisterRequest(timeout)
        // Every call uses the same unique name; existingWorkPolicy decides what happens to a
        // request already queued under it, including its timeout.
        this.workManager.d(
                "one_shot_melterix_motion_geofence_register_initial_task",
                existingWorkPolicy,
                request,
        )
        DeviceLogger.instance.logInfo(
                context,
                "[${this::class.java.simpleName}] planned one time geofence register task",
        )
    }

    companion object {
        private val existingWorkPolicy = e_2.KEEP
    }
}
