/*
 * Registers one geofence around the device's current location and asks the foreground service to
 * start when the device leaves it. Registration gets a location, removes any geofence tied to this
 * receiver's broadcast PendingIntent, then adds a 100 m geofence. A missing location or a failed
 * add goes to scheduleAddRetry, which posts registerGeofence again on the location scheduler until
 * the count passes 3, then hands null to the caller. After a successful add, the location is
 * stored in TripStorage on that scheduler. onReceive accepts both real GeofencingEvents and plain
 * intents that carry an "entering" extra.
 */
package fr.melterix.melterix_motion.sdk.geofence

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import app.scheduling.CancellableTask
import app.scheduling.PendingIntents
import app.scheduling.TaskSchedulers
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import logging.DeviceLogger
import storage.TripStorage
import tasks.ForegroundServiceTask

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    companion object GeofenceCompanion {
        /**
         * Builds the broadcast PendingIntent that targets this receiver, with FLAG_UPDATE_CURRENT.
         * Registration, retries and removeGeofence all pass an intent built here, so add and
         * remove refer to the same target.
         */
        fun getGeofencePendingIntent(context: Context): PendingIntent {
            return PendingIntents.getBroadcastPendingIntent(
                context,
                GeofenceBroadcastReceiver::class.java,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Will asyncronously execute [onGeofenceRegistered].
         * Will also execute a retry in case of failure, unless retry count is > 3.
         */
        fun registerGeofence(
            context: Context,
            tripStorage: TripStorage,
            geofenceHelper: GeofenceService,
            retryCount: Int = 0,
            onGeofenceRegistered: (Location?) -> Unit
        ): CancellableTask {
            // Built once per attempt and shared by the remove step and the add step that follows
            // it.
            val geofencePendingIntent = getGeofencePendingIntent(context)
            // The returned task covers only this attempt's location request. Retries posted later
            // by scheduleAddRetry build their own tasks, which the caller never receives.
            return geofenceHelper.getCurrentLocation(0) { currentLocation ->
                if (currentLocation == null) {
                    // A null location counts as a failed attempt. No exception exists, so
                    // scheduleAddRetry logs at info level. For example, a first call with
                    // retryCount 0 retries with 1.
                    scheduleAddRetry(
                        null,
                        context,
                        tripStorage,
                        geofenceHelper,
                        retryCount + 1,
                        onGeofenceRegistered
                    )
                    return@getCurrentLocation
                }

                // Any existing geofence on the same intent is removed before the add. Both
                // outcomes continue to addGeofence, so a failed removal never blocks registration.
                geofenceHelper.removeGeofence(
                    geofencePendingIntent,
                    {
                        // Passes the already incremented count, so a failed add retries with it
                        // unchanged. A first attempt that fails here retries with 1, the same as a
                        // null location.
                        addGeofence(
                            geofenceHelper,
                            currentLocation,
                            geofencePendingIntent,
                            onGeofenceRegistered,
                            tripStorage,
                            context,
                            retryCount + 1
                        )
                    },
                    { exception ->
                        DeviceLogger.logError(
                            context,
                            "[GeofenceBroadcastReceiver.companion] Could not remove geofence ($exception)",
                            exception
                        )
                        // Same call as the success branch; the only difference is the error logged
                        // above.
                        addGeofence(
                            geofenceHelper,
                            currentLocation,
                            geofencePendingIntent,
                            onGeofenceRegistered,
                            tripStorage,
                            context,
                            retryCount + 1
                        )
                    })
            }
        }

        private fun addGeofence(
            geofenceHelper: GeofenceService,
            currentLocation: Location,
            geofencePendingIntent: PendingIntent,
            onGeofenceRegistered: (Location?) -> Unit,
            tripStorage: TripStorage,
            context: Context,
            retryCount: Int
        ) {
            // Adds a 100 m radius around the fetched location. On success the caller is notified
            // first, and the save is only posted to locationScheduler, so it runs later.
            geofenceHelper.addGeofence(
                currentLocation,
                radiusInMeters = 100f,
                geofencePendingIntent, // the pending intent that will be called when the user exits the zone
                onSuccess = {
                    onGeofenceRegistered(currentLocation)

                    TaskSchedulers.locationScheduler.postCallback({
                        // The timestamp is the wall-clock time when the save runs, not the time of
                        // the location fix.
                        tripStorage.saveLocation(
                            SensorRecording.LocationRecording(
                                currentLocation,
                                System.currentTimeMillis()
                            )
                        )
                    }, null)
                },
                onFailure = { exception ->
                    scheduleAddRetry(
                        exception,
                        context,
                        tripStorage,
                        geofenceHelper,
                        retryCount,
                        onGeofenceRegistered
                    )
                },
            )
        }

        /**
         * Removes the geofence tied to this receiver's PendingIntent. Stored trips are cleared
         * only after a successful removal, on the location scheduler; when removal fails they are
         * kept.
         */
        fun removeGeofence(
            context: Context,
            tripStorage: TripStorage,
            geofenceHelper: GeofenceService
        ) {
            geofenceHelper.removeGeofence(
                getGeofencePendingIntent(context),
                onSuccess = {
                    DeviceLogger.logInfo(context, "[GeofenceBroadcastReceiver.companion] Successfully removed geofence")

                    TaskSchedulers.locationScheduler.postCallback({
                        tripStorage.clearTrips()
                    }, null)
                },
                onFailure = { e ->
                    DeviceLogger.logError(
                        context,
                        "[GeofenceBroadcastReceiver.companion] Could not remove geofence",
                        e
                    )
                })
        }

        /**
         * Retry gate for registerGeofence. Starting from 0, each failure passes count+1, so
         * attempts run with 0, 1, 2 and 3. The fourth failure arrives here with 4, which is > 3,
         * and the request stops after four attempts.
         */
        private fun scheduleAddRetry(
            exception: Exception?,
            context: Context,
            tripStorage: TripStorage,
            geofenceHelper: GeofenceService,
            retryCount: Int,
            onGeofenceRegistered: (Location?) -> Unit
        ) {
            if (retryCount > 3) {
                DeviceLogger.logError(
                    context,
                    "[GeofenceBroadcastReceiver.companion] Aborting add geofence request ($exception)",
                    Exception("GEOFENCE_REGISTER_MAX_RETRY")
                )

                // The only place the callback gets null, which tells the caller that registration
                // was given up.
                onGeofenceRegistered(null)
                return
            }

            if (exception != null) {
                DeviceLogger.logError(
                    context,
                    "[GeofenceBroadcastReceiver.companion] Could not set geofence, will retry shortly (retry count: $retryCount)",
                    exception
                )
            } else {
                DeviceLogger.logInfo(
                    context,
                    "[GeofenceBroadcastReceiver.companion] Could not set geofence, will retry shortly (retry count: $retryCount)"
                )
            }

            // The retry is posted rather than called inline. It reruns the full sequence of
            // location, remove and add with the count it was given.
            TaskSchedulers.locationScheduler.postCallback({
                registerGeofence(
                    context,
                    tripStorage,
                    geofenceHelper,
                    retryCount,
                    onGeofenceRegistered
                )
            }, null)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intent or context is ignored without logging.
        if (intent == null || context == null)
            return

        DeviceLogger.logInfo(context, "[GeofenceBroadcastReceiver] onReceive Intent $intent")

        // When no GeofencingEvent is built, the intent is read as a plain broadcast. Its
        // "entering" extra decides the outcome, and a missing extra defaults to true, which means
        // not an exit.
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent != null) {
            handleGeofencingEvent(context, geofencingEvent)
        } else {
            // Handle the exit transition
            val exitTransition = !intent.getBooleanExtra("entering", true)
            handleExitTransition(context, exitTransition)
        }
    }

    private fun handleGeofencingEvent(context: Context, geofencingEvent: GeofencingEvent) {
        // Play services reported an error; its status code is turned into text, logged, and
        // nothing starts.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
            DeviceLogger.logError(context, errorMessage, Exception(errorMessage))
            return
        }

        // Test that the reported transition was of interest.
        val geofenceTransition = geofencingEvent.geofenceTransition
        // Only exit transitions can start the service. Enter or dwell transitions fall through to
        // the error log at the end.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Handle the exit transition
            val id = geofencingEvent.triggeringGeofences?.firstOrNull { it.requestId == "com.melterix/melterix_motion/geofence" }?.requestId
            // Non-null only when one of the triggering geofences has exactly the request id above.
            // Exits from other geofences are only logged.
            if (id != null) {
                MelterixMotionForegroundService.scheduleStart(
                    context,
                    ForegroundServiceTask.Geofence
                )
                DeviceLogger.logInfo(
                    context,
                    "[GeofenceBroadcastReceiver] Moover exited the geofence, we have asked android to start foreground service"
                )
            } else {
                DeviceLogger.logInfo(context, "[GeofenceBroadcastReceiver] Moover didn't exit geofence")
            }
            return
        }

        // Reached for every non-exit transition without an error.
        val errorMessage = "Did not receive the geofence needed for API"
        DeviceLogger.logError(context, errorMessage, Exception(errorMessage))
    }

    /**
     * Same start-and-log behaviour as the exit branch of handleGeofencingEvent, driven only by the
     * boolean extra.
     */
    private fun handleExitTransition(context: Context, exitTransition: Boolean) {
        if (exitTransition) {
            MelterixMotionForegroundService.scheduleStart(
                context,
                ForegroundServiceTask.Geofence
            )
            DeviceLogger.logInfo(
                context,
                "[GeofenceBroadcastReceiver] Moover Exited the geofence, we have asked android to start foreground service"
            )
        } else {
            DeviceLogger.logInfo(context, "[GeofenceBroadcastReceiver] Moover didn't exit geofence")
        }
    }
}
