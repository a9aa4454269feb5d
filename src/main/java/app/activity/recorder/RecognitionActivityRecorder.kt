/*
 * Records activity through Activity Recognition transition updates and serves as the fallback
 * recorder. registerReceiver registers a local receiver, observes ActivityUpdateHub's LiveData
 * forever, and requests ENTER transitions for five types, delivered by PendingIntent to
 * RecognitionReceiver. Each update from the hub reaches onDetectedActivity. Here detectActivity
 * queries nothing: it arms a one-minute timer whose expiry is reported as a detection failure,
 * which drives the base class's retry and ten-minute abort logic. unregisterReceiver undoes the
 * three registrations.
 */
package app.activity.recorder

import android.content.Context
import android.content.IntentFilter
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.scheduling.PendingIntents
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import receivers.RecognitionReceiver
import updates.ActivityUpdate
import updates.ActivityUpdateHub
import java.util.concurrent.TimeUnit

class RecognitionActivityRecorder(
        private val context: Context,
        onAbortActivityRecording: () -> Unit) :
        BaseActivityRecorder(
                context = context,
                onAbortActivityRecording = onAbortActivityRecording
        ) {

    override val logTag = "RecognitionApiActivityRecorder"

    // detected activity type codes
    protected val detectedActivityTypes = listOf(
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.RUNNING,
            DetectedActivity.WALKING,
            DetectedActivity.STILL
    )

    @Suppress("PropertyName")
    private val RECORDING_ACTIVITY_RECEIVER_REQUEST_CODE = 1934021272

    private val pendingIntent = PendingIntents.getBroadcastPendingIntent(
            context = context,
            intentReceiver = RecognitionReceiver::class.java,
            requestCode = RECORDING_ACTIVITY_RECEIVER_REQUEST_CODE
    )

    fun getPendingIntent() = pendingIntent

    /**
     * Kept in a field so unregisterReceiver passes removeObserver the same instance that
     * observeForever received.
     */
    private val activityListener = Observer<ActivityUpdate> {
        onDetectedActivity(it.activityType)
    }

    private val client : ActivityRecognitionClient = ActivityRecognition.getClient(context)

    private val receiver = RecognitionReceiver()



    /**
     * Only ENTER transitions are requested, one per listed type, so the request holds five entries
     * and exits are not reported.
     */
    private fun buildActivityTransitions(): ActivityTransitionRequest {
        val transitions = mutableListOf<ActivityTransition>()
        detectedActivityTypes.forEach {detectedActivityType ->
            val transition = ActivityTransition.Builder()
                    .setActivityType(detectedActivityType)
                    // enter transition
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()

            transitions.add(transition)
        }
        return ActivityTransitionRequest(transitions)
    }

    override fun detectActivity() {

        // Updates do not cancel this timer. Each expiry while recording reposts detectActivity and
        // so arms the next timer; an update only resets the failure clock. With no updates, the
        // first expiry at about one minute starts the clock, and the expiry about ten minutes
        // later, or the one after it, aborts.
        handler.postDelayed({
            onActivityUnavailable(Exception("no activity detected in the past minute"))
        }, TimeUnit.MINUTES.toMillis(1))
    }

    override fun registerReceiver(retryCount: Int) {
        log("registerActivityReceiver(retryCount: $retryCount)")
        try {
            val intentFilter = IntentFilter()
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
            // observeForever has no lifecycle owner, so the observer stays active until
            // unregisterReceiver removes it.
            ActivityUpdateHub.getLiveData().observeForever(activityListener)
            val task = client
                    .requestActivityTransitionUpdates(buildActivityTransitions(), getPendingIntent())

                    task.addOnSuccessListener {
                        log("Activity receiver has been registered")
                        // The timeout loop starts only after the transition request succeeds.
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
        client.removeActivityTransitionUpdates(getPendingIntent())
        ActivityUpdateHub.getLiveData().removeObserver(activityListener)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

}
