/*
 * Queues a single, uniquely named WorkManager run of OneTimeGeofenceRegisterTask, optionally
 * passing it a timeout.
 */
package app.geofence

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import fr.melterix.melterix_motion.sdk.geofence.tasks.OneTimeGeofenceRegisterTask
import logging.DeviceLogger

class OneTimeGeofenceScheduler(
        private val context: Context,
        private val workManager: WorkManager,
) {

    /**
     * Asks for expedited execution and falls back to regular work when the app is out of expedited
     * quota. Without a timeout, the request carries no input data.
     */
    fun buildRegisterRequest(
            timeout: Long?,
    ): OneTimeWorkRequest {
        val builder =
                OneTimeWorkRequest.Builder(OneTimeGeofenceRegisterTask::class.java)
                        .addTag("melterix_motion_geofence_register_initial_task")
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)

        timeout?.let {
            val inputData = Data.Builder().putLong("geofenceRegisterTimeout", it).build()
            builder.setInputData(inputData)
        }

        return builder.build()
    }

    fun enqueue(
            timeout: Long? = null,
    ) {
        val request = buildRegisterRequest(timeout)
        // With KEEP, an enqueue while work under this name is still pending or running is dropped,
        // yet the log line below is written either way.
        this.workManager.enqueueUniqueWork(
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
        private val existingWorkPolicy = ExistingWorkPolicy.KEEP
    }
}
