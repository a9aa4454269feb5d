/*
 * Runs as a WorkManager coroutine worker that uploads locally stored trips. It loads the saved
 * configuration; if one exists, it builds a backend publisher over the local trip storage and
 * publishes each stored trip id in turn. Without a configuration it logs and skips the upload. In
 * both cases it then logs the device state and returns success.
 */
package fr.melterix.melterix_motion.sdk.trips.tasks

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import storage.TripStorage
import app.trip.storage.TripRepository
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import resources.MotionStrings
import storage.ConfigPreferences
import app.firebase.FirebaseTokenProvider
import logging.DeviceLogger
import app.publisher.TripPublisher
import app.backend.BackendTripPublisher

/**
 * Worker class responsible for uploading the locally stored trips.
 */
class TripPublisherTask(appContext: Context, workerParams: WorkerParameters) :
  CoroutineWorker(appContext, workerParams) {

  private val tag = "TripPublisherTask"


  override suspend fun doWork(): Result {
    log("doWork()")
    val preferences = ConfigPreferences(applicationContext)
    // A null result means no saved configuration; otherwise its environment is passed to the
    // publisher.
    val config = preferences.loadConfig()
    if (config != null) {
      val tripsLocalDataStore: TripStorage = TripRepository(applicationContext)
      val tripPublisherRepository: TripPublisher = BackendTripPublisher(
        context = applicationContext,
        preferences = preferences,
        storage = tripsLocalDataStore,
        environment = config.environment,
        firebaseService = FirebaseTokenProvider
      )
      val tripIds = tripsLocalDataStore.getTripIds()
      log("found ${tripIds.size} trip(s) to upload")
      // Trips are published one after another; an exception from publish leaves doWork, skipping
      // the remaining ids and the device-state log.
      tripIds.forEach { tripId -> tripPublisherRepository.publish(tripId) }
    } else {
      log("Could not found saved melterix motion configuration, skipping trip upload")
    }
    DeviceLogger.logDeviceState(applicationContext)
    // Success is returned even when configuration was missing, so WorkManager does not retry this
    // run.
    return Result.success()
  }

  /**
   * Helper method for logging
   *
   * @param message
   * @param exception optional
   */
  private fun log(message: String, exception: Exception? = null) {
    val tagMessage = "[$tag] $message"
    // A given exception selects error level, otherwise info; for example log("x") writes
    // "[TripPublisherTask] x" as info.
    exception?.let {
      DeviceLogger.logError(applicationContext, tagMessage, exception)
    } ?: run {
      DeviceLogger.logInfo(applicationContext, tagMessage)
    }
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    // Uses the same notification id and notification as MelterixMotionForegroundService when this
    // worker runs in the foreground.
    val notificationId = MelterixMotionForegroundService.notificationId
    val notification = MelterixMotionForegroundService.createNotification(
      applicationContext, MotionStrings.notificationRunning
    )
    return ForegroundInfo(notificationId, notification)
  }


}
