package fr.melterix.melterix_motion.sdk.geofence.tasks

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import storage.ConfigPreferences
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.geofence.GeofenceBroadcastReceiver
import fr.melterix.melterix_motion.sdk.geofence.GeofenceService
import app.geofence.DelegateGeofenceHelper
import app.geofence.OneTimeGeofenceScheduler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import storage.TripStorage
import app.trip.storage.TripRepository
import logging.DeviceLogger
import notification.GeofenceRegisterNotification
import app.scheduling.TripScheduler
import app.scheduling.TaskSchedulers
import app.scheduling.PermissionChecker
import java.util.concurrent.TimeUnit

/**
 * Worker that attempts to register a Geofence.
 *
 * This Worker implementation provides the following Worker logic:
 * 1. Validate GPS is turned on.
 * 2. Validate that all required permissions have been granted.
 * 3. Validate existence of previously-saved configuration data.
 * 4. Validate that no trip is currently running.
 * 5. Register Geofence and wait for the registration result, up to a timeout.
 *
 * If any of the above validations fails, the worker finishes successfully without registering a Geofence.
 */
class OneTimeGeofenceRegisterTask(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {



    private var geofenceClient: GeofenceService = DelegateGeofenceHelper(appContext)

    private var tripStatus: TripScheduler = TripScheduler(appContext, WorkManager.getInstance(appContext))

    private var geofenceScheduler: OneTimeGeofenceScheduler =
    OneTimeGeofenceScheduler(appContext, WorkManager.getInstance(appContext))

    private var configStorage: ConfigPreferences = ConfigPreferences(appContext)

    private var permissionCheck: (Context) -> Boolean = PermissionChecker::hasAllSensorPermissions

    private var gpsCheck: (Context) -> Boolean = PermissionChecker::isLocationEnabled

    private var locationSource: TripStorage = TripRepository(appContext)





    override suspend fun doWork(): Result {
        // 1. Validate GPS is turned on.
        logWithTag("doWork()")
        // Set only when all four checks pass. The else-if chain stops at the first failed check,
        // so only that one is logged.
        var validateDoWork =  false
        val gpsEnabled = gpsCheck(applicationContext)
        if (!gpsEnabled) {
            DeviceLogger.logInfo(
                applicationContext,
                "[${this::class.java.simpleName}] GPS is not enabled"
            )
        }

        // 2. Validate that all required permissions have been granted.
        else if (!permissionCheck(applicationContext)) {
            val e = TaskSchedulers.missingPermissionsException
            // The exception may be null, and then the failure is logged at info level without a
            // cause.
            if (e != null) {
                DeviceLogger.logError(
                    applicationContext,
                    "[${this::class.java.simpleName}] Sdk Permission are not granted",
                    e
                )
            } else {
                DeviceLogger.logInfo(
                    applicationContext,
                    "[${this::class.java.simpleName}] Sdk Permission are not granted"
                )
            }
        }

        // 3. Validate existence of previously-saved configuration data.
        else if (configStorage.loadConfig() == null) {
            DeviceLogger.logInfo(
                applicationContext,
                "[${this::class.java.simpleName}] Did not found saved sdk configuration"
            )
        }

        // 4. Validate that no trip is currently running.
        else if (!tripStatus.isTripRunning()) {
            // A geofence is registered only while no trip is running.
            validateDoWork =  true
        } else {
            DeviceLogger.logInfo(
                applicationContext,
                "[${this::class.java.simpleName}] Seems like a Trip is running"
            )
        }

        // Every path returns success, so WorkManager does not retry this run; a failed check waits
        // for the next scheduled execution.
        if (!validateDoWork) return Result.success()

        // Milliseconds, read from input data under "geofenceRegisterTimeout"; defaults to 5
        // minutes when the key is absent.
        val timeout: Long = inputData.getLong(
            "geofenceRegisterTimeout",
            DEFAULT_TIMEOUT_MILLIS
        )
        val registered: CompletableDeferred<Boolean> = CompletableDeferred()


        // 5. Register Geofence
        val geofenceJob = GeofenceBroadcastReceiver.registerGeofence(
            applicationContext,
            locationSource,
            geofenceClient
        ) { location ->
            if (location != null) {
                logWithTag("GEOFENCE REGISTERED, when Moover will exit ${location.latitude} and ${location.longitude} service will be started.")
            } else {
                logWithTag(
                    "Could not create Geofence...Will retry on next scheduled execution.",
                    Exception("GEOFENCE_REGISTER_ERROR")
                )
            }
            // Only the first completion counts; a later call to complete() is ignored and returns
            // false.
            registered.complete(location != null)

        }

        // Waits at most `timeout` ms; null means the callback never reported, e.g. with the
        // default 300000 ms after 5 minutes.
        val success: Boolean? = withTimeoutOrNull(timeout) {
            // Wait for the registration callback to report its result, or timeout occurred.
            registered.await()
        }

        // Cleanup
        if (success == null) {
            // Ensure that the geofence callback will not be envoked.
            geofenceJob.cancel()
        }  else if (!success) {
            // Reached only when the callback reported a null location.
            geofenceScheduler.enqueue()

        }

        DeviceLogger.logDeviceState(applicationContext)
        return Result.success()
    }

    /**
     * Supplies the notification WorkManager shows if this worker runs in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val id = MelterixMotionForegroundService.notificationId
        return ForegroundInfo(id, MelterixMotionForegroundService.createNotification(applicationContext, GeofenceRegisterNotification))
    }

    /**
     * With an exception, logs at error level; otherwise logs at info level. Both are prefixed with
     * the class name.
     */
    private fun logWithTag(s: String, e: Exception? = null) {
        if (e != null) {
            DeviceLogger.logError(applicationContext, "[${this::class.java.simpleName}] $s", e)
        } else
            DeviceLogger.logInfo(applicationContext, "[${this::class.java.simpleName}] $s")
    }

    companion object {
        /**
         * 5 minutes = 300000 ms.
         */
        private val DEFAULT_TIMEOUT_MILLIS: Long = TimeUnit.MINUTES.toMillis(5L)
    }

}
