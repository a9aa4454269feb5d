/*
 * Queues trip work through WorkManager: a one-time trip starter that uses the same string for its
 * unique name and its tag, and a publisher that repeats every two hours while on a network. The
 * scheduled checks look up work by tag through WorkTagChecker. Starting the foreground service and
 * checking whether a trip is running are delegated to other classes.
 */
package app.scheduling

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.trips.tasks.TripPublisherTask
import fr.melterix.melterix_motion.sdk.trips.tasks.TripStarterTask
import logging.DeviceLogger
import tasks.ForegroundServiceTask
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

internal class TripScheduler(private val context: Context,
                             private val workManager: WorkManager) {

    companion object {
        /**
         * UPDATE keeps an already queued periodic publisher and its timing, but replaces its spec
         * with the newly built request.
         */
        private val periodicPolicy = ExistingPeriodicWorkPolicy.UPDATE
        /**
         * KEEP ignores a new one-time starter while an unfinished one with the same name exists,
         * so a different locationFetchTimeout passed in the meantime is dropped.
         */
        private val oneTimePolicy = ExistingWorkPolicy.KEEP
    }

    /**
     * Cancels by tag, so every queued or running starter with either tag stops, while the
     * publisher task is left alone.
     */
    fun cancelTripStarters() {
        workManager.cancelAllWorkByTag("melterix_motion_trip_starter_task")
        workManager.cancelAllWorkByTag("melterix_motion_one_time_trip_starter_task")
    }

    fun scheduleOneTimeTripStarter(locationFetchTimeout: Long? = null) {
        workManager.enqueueUniqueWork(
            "melterix_motion_one_time_trip_starter_task",
            oneTimePolicy,
            buildOneTimeRequest(locationFetchTimeout)
        )
        DeviceLogger.logInfo(context, "[${TripScheduler::class.java.simpleName}] planned one time trip starter task")
    }

    /**
     * The annotation exposes these checked exceptions to Java callers, and the lookup uses the
     * one-time starter's tag, which equals the unique name it is enqueued under.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun isOneTimeTripStarterScheduled() =
        WorkTagChecker.hasRunningWork(workManager, context, "melterix_motion_one_time_trip_starter_task")

    fun isTripPublisherScheduled() =
        WorkTagChecker.hasActiveWork(workManager, context, "melterix_motion_trip_publisher_task")

    fun isTripStarterScheduled() =
        WorkTagChecker.hasActiveWork(workManager, context, "melterix_motion_trip_starter_task")

    /**
     * The publisher is enqueued under a name with a "periodic_" prefix, but the request is tagged
     * without it, and isTripPublisherScheduled checks the tag. The interval and the flex are both
     * two hours, so each run may fall anywhere within its period.
     */
    fun schedulePeriodicTripPublisher() {
        workManager.enqueueUniquePeriodicWork(
            "periodic_melterix_motion_trip_publisher_task",
            periodicPolicy,
            buildPeriodicRequest()
        )
        DeviceLogger.logInfo(context, "[${TripScheduler::class.java.simpleName}] planned periodic trip publisher task")
    }

    fun startTripStarterService() {
        MelterixMotionForegroundService.scheduleStart(context, ForegroundServiceTask.TripStarterTask)
    }

    fun isTripRunning(): Boolean = TaskSchedulers.isTripServiceRunning(context)

    /**
     * Asks for expedited execution and falls back to ordinary work when out of quota. The input
     * always has isOneTimeTask = true, and locationFetchTimeout is added only when non-null: 30000
     * gives both keys, while null gives only the flag.
     */
    fun buildOneTimeRequest(locationFetchTimeout: Long?): OneTimeWorkRequest = OneTimeWorkRequestBuilder<TripStarterTask>()
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .addTag("melterix_motion_one_time_trip_starter_task")
        .setInputData(
            (locationFetchTimeout?.let { Data.Builder().putLong("locationFetchTimeout", it) } ?: Data.Builder())
                .putBoolean("isOneTimeTask", true)
                .build()
        )
        .build()

    // Runs every two hours, only while connected to a network
    fun buildPeriodicRequest(): PeriodicWorkRequest = PeriodicWorkRequestBuilder<TripPublisherTask>(
        2,
        TimeUnit.HOURS,
        flexTimeInterval = 2,
        flexTimeIntervalUnit = TimeUnit.HOURS
    )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .addTag("melterix_motion_trip_publisher_task")
        .build()

}
