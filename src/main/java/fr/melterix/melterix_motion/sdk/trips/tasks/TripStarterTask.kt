package fr.melterix.melterix_motion.sdk.trips.tasks

import android.content.Context
import android.location.Location
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import storage.TripStorage
import app.trip.storage.TripRepository
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import fr.melterix.melterix_motion.sdk.geofence.GeofenceService
import app.scheduling.TripScheduler
import trip.TripDetector
import app.scheduling.PermissionChecker
import app.scheduling.TaskSchedulers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import resources.MotionStrings
import storage.ConfigPreferences
import app.geofence.DelegateGeofenceHelper
import app.geofence.OneTimeGeofenceScheduler
import logging.DeviceLogger
import app.geo.metrics.GeoDistanceCalculator
import java.util.concurrent.TimeUnit

/**
 * Worker class responsible for checking if it is time to start a trip
 * and starting the trip recording if necessary
 */
class TripStarterTask(appContext: Context, workerParams: WorkerParameters) :
  CoroutineWorker(appContext, workerParams) {

  private var geofenceStore: GeofenceService = DelegateGeofenceHelper(appContext)
  private var geofenceScheduler =
    OneTimeGeofenceScheduler(appContext, WorkManager.getInstance(appContext))
  private var starterScheduler = TripScheduler(
    appContext, WorkManager.getInstance(appContext)
  )
  private var configStore = ConfigPreferences(appContext)
  private var distanceCalculator = GeoDistanceCalculator()
  private var permissionsChecker: (Context) -> Boolean = PermissionChecker::hasAllSensorPermissions
  private var gpsChecker: (Context) -> Boolean = PermissionChecker::isLocationEnabled
  private var recordingStore: TripStorage = TripRepository(appContext)

  /**
   * Gets the current location of the Moover and pass it through the required
   * conditions check - if they pass, then we start recording the current trip
   * of the Moover.
   *
   * @param timeout - how long to wait while trying to get the Moover's
   *                  current location.
   * @param recording - the geofence location data saved in local storage.
   * @param isOneTimeTask - whether this worker runs as a one time task.
   */
  private suspend fun startTripIfNeeded(
    timeout: Long,
    recording: SensorRecording.LocationRecording,
    isOneTimeTask: Boolean
  ) {
    // Turns the location callback into a value that can be awaited with a timeout.
    val result = CompletableDeferred<Location?>()

    val cancellationTokenSource = geofenceStore.getCurrentLocation(
      0
    ) { location ->
      result.complete(location)
    }

    // Returns null if no location arrives within the timeout (by default 300000 ms).
    val location = withTimeoutOrNull(timeout) { result.await() }
    if (location != null) {
      if (TripDetector.shouldStartTrip(
          applicationContext, location, recording, distanceCalculator
        )
      ) {
        starterScheduler.startTripStarterService()
      }
    } else {
      // Stops the pending location request once waiting has ended.
      cancellationTokenSource.cancel()
      log(
        deviceMessage =
          "could not get Moover's current location within ${timeout}ms",
        error = Exception("CURRENT_LOCATION_TIMEOUT")
      )
      // Only a periodic run schedules the one-time retry. The one-time run never schedules
      // another, so retries cannot chain.
      if (!isOneTimeTask) {
        // we could not get location in time,
        // let's try a final one time work request for determining if we need
        // to start trip recording or not
        try {
          starterScheduler.scheduleOneTimeTripStarter()
        } catch (e: Exception) {
          // The failure is only logged, so the worker still returns success.
          log(
            deviceMessage = "Could not register one time trip starter task",
            error = e
          )
        }
      }
    }
  }

  override suspend fun doWork(): Result {
    log(deviceMessage = "doWork()")
    // Periodic runs do not set this key, so it defaults to false for them.
    val isOneTimeTask = inputData.getBoolean("isOneTimeTask", false)

    // The one-time run always proceeds. A periodic run stands aside while a one-time starter is
    // scheduled, so the two never evaluate the same trip start.
    if (isOneTimeTask || !starterScheduler.isOneTimeTripStarterScheduled()) {

      // Checks run in order: permissions, then GPS, then configuration. Each failure only logs,
      // and the next scheduled execution tries again.
      if (!permissionsChecker(applicationContext)) {
        log(
          "Missing needed Android permissions...Will re-check on next execution.",
          TaskSchedulers.missingPermissionsException
        )
      } else if (!gpsChecker(applicationContext)) {
        log(
          "GPS is not ON...Will re-check on next execution.",
          Exception("GPS_IS_DISABLED")
        )
      } else {
        val config = configStore.loadConfig()
        if (config == null) {
          log("Did not found saved sdk configuration, skipping trip starter task")
        } else {
          if (!starterScheduler.isTripRunning()) {

            val recording = recordingStore.getLastLocation()
            if (recording != null) {
              // The caller can override this with "locationFetchTimeout". The default is 5
              // minutes.
              val timeout = inputData.getLong(
                "locationFetchTimeout", DEFAULT_LOCATION_FETCH_TIMEOUT_MS
              )
              startTripIfNeeded(timeout, recording, isOneTimeTask)
            } else {
              log("Did not found geofence location data in local storage...")
              // There is no stored reference location to compare against, so the one-time geofence
              // work is enqueued instead.
              geofenceScheduler.enqueue()
            }

            DeviceLogger.logDeviceState(applicationContext)
          }
        }

      }

    } else {
      log("Foreground task is running, skipping background task.")
    }

    // Always reports success. Retries come from this class's own scheduling, not from
    // WorkManager's retry policy.
    return Result.success()
  }

  /**
   * Helper for logging
   *
   * @param deviceMessage - A message we want to print to device logs
   * @param error - An exception object
   */
  private fun log(deviceMessage: String, error: Exception? = null) {
    error?.let {
      DeviceLogger.logError(applicationContext, "[$TAG] $deviceMessage", error)
    } ?: run {
      DeviceLogger.logInfo(applicationContext, "[$TAG] $deviceMessage")
    }
  }

  /**
   * Override default foreground info
   */
  override suspend fun getForegroundInfo(): ForegroundInfo {
    val notificationId = MelterixMotionForegroundService.notificationId
    val notification = MelterixMotionForegroundService.createNotification(
      applicationContext, MotionStrings.notificationRunning
    )
    return ForegroundInfo(notificationId, notification)
  }

  companion object {
    private val TAG = TripStarterTask::class.java.simpleName
    private val DEFAULT_LOCATION_FETCH_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5)
  }
}
