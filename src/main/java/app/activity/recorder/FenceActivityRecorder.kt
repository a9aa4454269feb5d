/*
 * Records activity changes through the Awareness fence API, backed by one-minute snapshot polling.
 * registerReceiver registers a local broadcast receiver and five keyed transition fences, which
 * all fire the same PendingIntent to FenceReceiver. Once the fences are accepted, it starts
 * polling: each successful snapshot schedules the next poll a minute later and notifies listeners
 * through the base class. Snapshot failures feed the base class's retry and ten-minute abort
 * logic, and registration failures feed its retry count. unregisterReceiver removes the fences by
 * the same keys used to add them.
 */
package app.activity.recorder

import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.scheduling.PendingIntents
import receivers.FenceReceiver
import logging.DeviceLogger
import activities.ActivityType
import activities.toMooverActivityType
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.awareness.FenceClient
import com.google.android.gms.awareness.fence.AwarenessFence
import com.google.android.gms.awareness.fence.DetectedActivityFence
import com.google.android.gms.awareness.fence.FenceUpdateRequest
import com.google.android.gms.location.DetectedActivity
import java.util.concurrent.TimeUnit

class FenceActivityRecorder(
        private val context: Context,
        onAbortActivityRecording: () -> Unit) :
        BaseActivityRecorder(
                context = context,
                onAbortActivityRecording = onAbortActivityRecording
        ) {

    override val logTag = "AwarenessApiActivityRecorder"

    companion object {
        /**
         * Runs a single snapshot query that only logs the result, with no recorder instance or
         * listeners involved.
         */
        fun warmUp(context: Context) {
            Awareness.getSnapshotClient(context)
                    .detectedActivity
                    .addOnSuccessListener { activity ->
                        val type = activity.toMooverActivityType()
                        DeviceLogger.logInfo(context, "Fence API Warm-up succeeded for activity: $type")
                    }
                    .addOnFailureListener {
                        DeviceLogger.logInfo(context, "Fence API Warm-up failed")
                        DeviceLogger.logError(context, it.message.orEmpty(), it)
                    }
        }
    }

    // detected activity type codes
    protected val detectedActivityTypes = listOf(
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.UNKNOWN
    )

    @Suppress("PropertyName")
    private val RECORDING_FENCE_RECEIVER_REQUEST_CODE = 756581241

    /**
     * One PendingIntent is shared by all five fences; the fence key strings are what tell the
     * fences apart.
     */
    private val pendingIntent = PendingIntents.getBroadcastPendingIntent(
            context = context,
            intentReceiver = FenceReceiver::class.java,
            requestCode = RECORDING_FENCE_RECEIVER_REQUEST_CODE
    )

    fun getPendingIntent() = pendingIntent

    private val fenceClient : FenceClient = Awareness.getFenceClient(context)

    private val recordingReceiver = FenceReceiver()

    /**
     * true adds one transition fence per key and false removes those same keys, so both branches
     * must list identical strings or removal leaves fences registered. WALKING and RUNNING get no
     * fences of their own because the on-foot fence covers them.
     */
    private fun buildFenceRequest(addFences: Boolean = true): FenceUpdateRequest {
        return if (addFences) {
            FenceUpdateRequest.Builder()
                    .addFence("trip_changed_to_in_vehicle_fence_key", buildTransitionFence(DetectedActivity.IN_VEHICLE), pendingIntent)
                    .addFence("trip_changed_to_on_bicycle_fence_key", buildTransitionFence(DetectedActivity.ON_BICYCLE), pendingIntent)
                    .addFence("trip_changed_on_foot_fence_key", buildTransitionFence(DetectedActivity.ON_FOOT), pendingIntent)
                    .addFence("trip_changed_to_unknown_trip_fence_key", buildTransitionFence(DetectedActivity.UNKNOWN), pendingIntent)
                    .addFence("end_of_trip_fence_key", buildTransitionFence(DetectedActivity.STILL), pendingIntent)
                    .build()
        } else
            FenceUpdateRequest.Builder()
                    .removeFence("trip_changed_to_in_vehicle_fence_key")
                    .removeFence("trip_changed_to_on_bicycle_fence_key")
                    .removeFence("trip_changed_on_foot_fence_key")
                    .removeFence("trip_changed_to_unknown_trip_fence_key")
                    .removeFence("end_of_trip_fence_key")
                    .build()
    }

    private fun buildOnFootFence(): Pair<AwarenessFence, AwarenessFence> {
        val onFootActivities = listOf(
                DetectedActivity.ON_FOOT,
                DetectedActivity.WALKING,
                DetectedActivity.RUNNING
        )

        // Entering any of ON_FOOT, WALKING or RUNNING counts as starting on foot.
        val onFootActivitiesStartingFence = AwarenessFence.or(onFootActivities.map {
            DetectedActivityFence.starting(it)
        })

        // Stopping means any other listed type ending: STILL, ON_BICYCLE, IN_VEHICLE or UNKNOWN.
        // Moving between walking and running therefore does not trigger it.
        val onFootActivitiesStoppingFence = AwarenessFence.or(detectedActivityTypes.filterNot {
            onFootActivities.contains(it)
        }.map { DetectedActivityFence.stopping(it) })

        return Pair(onFootActivitiesStartingFence, onFootActivitiesStoppingFence)
    }

    /**
     * The Pair holds (starting, stopping), but and() receives them as (stopping, starting).
     */
    private fun buildTransitionFence(activityType: Int): AwarenessFence {

        // ON_FOOT is routed to the grouped fence; every other code gets a single-type fence.
        val pair =
                // 2 is the on-foot activity
                if (activityType == DetectedActivity.ON_FOOT)
                    buildOnFootFence()
                else
                    buildActivityFence(activityType)

        // Both parts must hold together: the target starts while some other activity stops.
        // Example for IN_VEHICLE: starting(IN_VEHICLE) and any of STILL, ON_FOOT, WALKING,
        // RUNNING, ON_BICYCLE or UNKNOWN stopping.
        return AwarenessFence.and(pair.second, pair.first)
    }

    private fun buildActivityFence(activityType: Int): Pair<AwarenessFence, AwarenessFence> {
        val activityStartingFence = DetectedActivityFence.starting(activityType)
        // For a non-foot target the stopping set keeps the foot types, so WALKING ending can
        // complete a switch to ON_BICYCLE.
        val activityStoppingFence = AwarenessFence.or(detectedActivityTypes.filter {
            it != activityType
        }.map { DetectedActivityFence.stopping(it) })

        return Pair(activityStartingFence, activityStoppingFence)
    }

    override fun detectActivity() {
        log("detectActivity()")
        // Snapshot success goes to the overriding onDetectedActivity below. Failure goes to the
        // base class, which reposts this call at once until failures span ten minutes.
        Awareness.getSnapshotClient(context)
                .detectedActivity
                .addOnSuccessListener { activity ->
                    onDetectedActivity(activity.toMooverActivityType())
                }
                .addOnFailureListener {
                    onActivityUnavailable(it)
                }
    }

    override fun onDetectedActivity(detectedActivity: ActivityType) {
        // The next poll is scheduled only while recording, so a poll that completes after
        // stopRecording ends the loop.
        if (recordingStarted)
            handler.postDelayed({ detectActivity() }, TimeUnit.MINUTES.toMillis(1))

        super.onDetectedActivity(detectedActivity)
    }

    override fun registerReceiver(retryCount: Int) {
        log("registerActivityReceiver(retryCount: $retryCount)")
        try {
            val intentFilter = IntentFilter()
            LocalBroadcastManager.getInstance(context).registerReceiver(recordingReceiver, intentFilter)
            // Polling begins only once the fence update succeeds. Asynchronous failures and
            // exceptions thrown during setup both go to the base class's retry count.
            fenceClient
                    .updateFences(buildFenceRequest())
                    .addOnSuccessListener {
                        log("Activity receiver has been registered")
                        detectActivity()
                    }
                    .addOnFailureListener {
                        onReceiverRegistrationFailed(it, retryCount)
                    }
        } catch (e: Exception) {
            onReceiverRegistrationFailed(e, retryCount)
        }
    }

    override fun unregisterReceiver() {
        log("unregisterActivityReceiver()")
        // The local receiver is dropped first. The fence removal below is asynchronous, and its
        // result is only logged, never retried.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recordingReceiver)
        // remove any subscriptions
        fenceClient
                .updateFences(buildFenceRequest(false))
                .addOnSuccessListener { log("Ignored Fences has been removed") }
                .addOnFailureListener { log("Ignored Fences could not be removed", it) }
    }

}
