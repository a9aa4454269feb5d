/*
 * Receives activity-transition broadcasts from Google Play services. When a vehicle, bicycle or
 * running activity starts, it schedules the foreground service with the activity-recognition task.
 * onReceive extracts the first transition event and logs it synchronously. It then calls goAsync
 * and hands the rest to the location scheduler. There, handleInBackground throttles against the
 * last stored location and checks location, permissions, saved configuration and whether a trip
 * service is running, then finishes the pending result. The companion registers and removes the
 * transition request through getPendingIntent, so removal targets the same broadcast intent that
 * registration used.
 */
package fr.melterix.melterix_motion.sdk.triggers.activity_recognition

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import storage.ConfigPreferences
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import java.util.concurrent.TimeUnit
import logging.DeviceLogger
import app.scheduling.PendingIntents
import app.scheduling.PermissionChecker
import app.scheduling.TaskSchedulers
import app.trip.storage.TripRepository
import transition.getTransitionTimeMillis
import trigger.ActivityTypes
import tasks.ForegroundServiceTask

internal class ActivityRecognitionBroadcastReceiver : BroadcastReceiver() {

    /**
     * Only the first event of the result is used, and any further transitions in the same intent
     * are ignored. A null intent, or one without a transition result, is logged and yields null,
     * and onReceive then returns early.
     */
    private fun extractTransition(
        context: Context,
        intent: Intent?
    ): ActivityTransitionEvent? = if (intent == null) {
        DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] Called with null intent")
        null
    } else {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult.extractResult(intent)?.transitionEvents?.firstOrNull()
        } else {
            val message = "intent does not contains activity transition: $intent"
            DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] $message")
            null
        }
    }

    private fun handleTransition(
        context: Context,
        preferences: ConfigPreferences,
        transitionEvent: ActivityTransitionEvent
    ) {
        // Reads the last stored location so the trigger can be throttled before any requirement is
        // checked.
        val tripRepository = TripRepository(context)
        val lastLocation: SensorRecording.LocationRecording? = tripRepository.getLastLocation()
        // With mins = 2 and a last location at 10:00:00, a transition at 10:01:30 gives 90000 ms,
        // which is not above 120000, so it is dropped. When no location is stored, the transition
        // always passes.
        if (!isTriggerDue(transitionEvent, lastLocation, 2)) {
            DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] triggered less than 2 minutes ago")
            return
        }

        runIfValidActivity(context, transitionEvent) {
            // The checks run in order and stop at the first failure, so only that reason is
            // logged. An already running trip service also counts as a failure, so no second start
            // is scheduled.
            val requirementsMet = if (PermissionChecker.isLocationEnabled(context).not()) {
                DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] GPS is not enabled")
                false
            } else if (!PermissionChecker.hasAllSensorPermissions(context)) {
                // missingPermissionsException may be null, in which case only an info line is
                // logged instead of an error.
                val error = TaskSchedulers.missingPermissionsException
                val message = "[${this.javaClass.simpleName}] Sdk Permission are not granted"
                if (error != null) {
                    DeviceLogger.logError(context, message, error)
                } else {
                    DeviceLogger.logInfo(context, message)
                }
                false
            } else if (preferences.loadConfig() == null) {
                DeviceLogger.logInfo(
                    context,
                    "[${this.javaClass.simpleName}] Did not found saved sdk configuration"
                )
                false
            } else if (!TaskSchedulers.isTripServiceRunning(context)) {
                true
            } else {
                DeviceLogger.logInfo(
                    context,
                    "[${this.javaClass.simpleName}] Seems like a Trip is running"
                )
                false
            }

            // Only the complete requirement chain, reached through an ENTER of a wanted type,
            // leads to scheduling. Every other branch ends in the log line below.
            if (requirementsMet) {
                MelterixMotionForegroundService.scheduleStart(
                    context,
                    ForegroundServiceTask.ActivityRecognition
                )
            } else {
                DeviceLogger.logInfo(
                    context,
                    "[${this.javaClass.simpleName}] Valid activity but sdk required set is not present so exiting."
                )
            }
        }
    }

    /**
     * The finally block calls result.finish() whether handling succeeds or throws, which releases
     * the broadcast kept alive by goAsync. Any Throwable is logged and caught here, so it does not
     * propagate out of the scheduler task.
     */
    private fun handleInBackground(
        context: Context,
        receiver: ActivityRecognitionBroadcastReceiver,
        transition: ActivityTransitionEvent,
        result: PendingResult
    ) {
        try {
            receiver.handleTransition(
                context,
                ConfigPreferences(context),
                transitionEvent = transition
            )
        } catch (throwable: Throwable) {
            // Falls back to a fixed text when the throwable has no message.
            val message = throwable.message ?: "Could not handle broadcast transition event"
            DeviceLogger.logError(context, "[${this.javaClass.simpleName}] $message", throwable)
        } finally {
            DeviceLogger.logInfo(
                context,
                "[${this.javaClass.simpleName}] Completed background execution"
            )
            result.finish()
        }
    }

    /**
     * Calls onValidActivity only for an ENTER transition of one of the wanted types. Exits of
     * wanted types and all other types are logged and skipped. For example, IN_VEHICLE with ENTER
     * runs the block, while IN_VEHICLE with EXIT or WALKING with ENTER do not.
     */
    internal fun runIfValidActivity(
        context: Context,
        transitionEvent: ActivityTransitionEvent,
        onValidActivity: () -> Unit
    ) {
        val activityType = transitionEvent.activityType
        if (wantedActivityTypes.contains(activityType)) {
            // transition type 0 is the start (enter) of the activity
            if (transitionEvent.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                val message = "received event for start of activity $activityType "
                DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] $message")
                onValidActivity()
                return
            }
            val message = "received event for end of activity $activityType "
            DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] $message")
        } else {
            val message = "received event for unwanted activity $activityType"
            DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] $message")
        }
    }

    /**
     * Keeps only extraction and logging on the main thread, and the heavier repository and
     * permission work runs on the scheduler.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val transitionEvent: ActivityTransitionEvent? = extractTransition(context, intent)
        transitionEvent ?: return

        val transitionName = ActivityTypes.getActivityName(transitionEvent)
        val message = "Received activity transition event ${transitionEvent.transitionType} for activity type ${transitionName} "
        DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] $message")

        DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] Executing the rest in background")
        // goAsync has to be called before onReceive returns. The returned result must be finished
        // once, which handleInBackground does in its finally block.
        val result = goAsync()
        // Passes this receiver instance so handleInBackground can call its private
        // handleTransition.
        TaskSchedulers.locationScheduler.execute {
            handleInBackground(context, this, transitionEvent, result)
        }
        DeviceLogger.logInfo(context, "[${this.javaClass.simpleName}] Completed synchronous execution")
    }

    companion object {
        // in-vehicle, on-bicycle and running activity types
        private val wantedActivityTypes = listOf(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.RUNNING)

        /**
         * Runs the same requirement chain as handleTransition before asking for updates. Nothing
         * is registered while location is off, permissions or saved configuration are missing, or
         * a trip service is running.
         */
        fun registerTrigger(
            context: Context,
            onSuccess: (() -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null
        ) {
            val preferences = ConfigPreferences(context)
            val tag = ActivityRecognitionBroadcastReceiver::class.java.simpleName
            val requirementsMet = if (PermissionChecker.isLocationEnabled(context).not()) {
                DeviceLogger.logInfo(context, "[$tag] GPS is not enabled")
                false
            } else if (!PermissionChecker.hasAllSensorPermissions(context)) {
                val error = TaskSchedulers.missingPermissionsException
                val message = "[$tag] Sdk Permission are not granted"
                if (error != null) {
                    DeviceLogger.logError(context, message, error)
                } else {
                    DeviceLogger.logInfo(context, message)
                }
                false
            } else if (preferences.loadConfig() == null) {
                DeviceLogger.logInfo(context, "[$tag] Did not found saved sdk configuration")
                false
            } else if (!TaskSchedulers.isTripServiceRunning(context)) {
                true
            } else {
                DeviceLogger.logInfo(context, "[$tag] Seems like a Trip is running")
                false
            }
            // This early return invokes neither onSuccess nor onError, so callers get no notice
            // that registration was skipped.
            if (!requirementsMet) return

            // The request is asynchronous, and its outcome reaches the caller only through the
            // optional callbacks attached below.
            ActivityRecognition
                .getClient(context)
                .requestActivityTransitionUpdates(
                    ActivityTransitionRequest(wantedActivityTypes.map {
                        // Builds one transition per wanted type, all for ENTER only, which matches
                        // the ENTER check in runIfValidActivity.
                        ActivityTransition.Builder()
                            .setActivityType(it)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build()
                    }),
                    getPendingIntent(context)
                )
                .addOnSuccessListener {
                    DeviceLogger.logInfo(
                        context,
                        "[${this.javaClass.simpleName}] Trigger registered"
                    )
                    // Both callbacks are optional and are invoked only after the Play services
                    // task completes.
                    onSuccess?.invoke()
                }
                .addOnFailureListener {
                    DeviceLogger.logError(
                        context,
                        "[${this.javaClass.simpleName}] Can't register trigger",
                        it
                    )
                    onError?.invoke(it)
                }
        }

        /**
         * Unlike registration, removal performs no requirement checks and always asks the client
         * to drop updates for this receiver's intent.
         */
        fun removeTrigger(
            context: Context,
            onSuccess: (() -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null
        ) {
            ActivityRecognition
                .getClient(context)
                .removeActivityTransitionUpdates(getPendingIntent(context))
                .addOnSuccessListener {
                    DeviceLogger.logInfo(
                        context,
                        "[${this.javaClass.simpleName}] Trigger Removed"
                    )
                    onSuccess?.invoke()
                }
                .addOnFailureListener {
                    DeviceLogger.logError(
                        context, "[${this.javaClass.simpleName}] Could not remove trigger", it
                    )
                    // The failure exception is forwarded unchanged to the caller after logging.
                    onError?.invoke(it)
                }
        }

        /**
         * Both registerTrigger and removeTrigger obtain the intent here with the same arguments,
         * so removal refers to the same intent that registration used.
         */
        internal fun getPendingIntent(context: Context): PendingIntent =
            PendingIntents.getBroadcastPendingIntent(
                context,
                ActivityRecognitionBroadcastReceiver::class.java,
                134
            )

        /**
         * The comparison is strictly greater than, so with mins = 2 a difference of exactly 120000
         * ms is not due, while 120001 ms is. A transition timestamped before the last location
         * gives a negative difference and is never due.
         */
        internal fun isTriggerDue(
            transitionEvent: ActivityTransitionEvent,
            lastLocation: SensorRecording.LocationRecording?,
            mins: Long
        ) = if (lastLocation == null) {
            true
        } else {
            // The transition time is converted to milliseconds so it can be compared directly with
            // lastLocation.date.
            val transitionTime = transitionEvent.getTransitionTimeMillis()
            val timeDifference = transitionTime - lastLocation.date
            timeDifference > TimeUnit.MINUTES.toMillis(mins)
        }
    }
}
