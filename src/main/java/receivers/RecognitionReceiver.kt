/*
 * Broadcast receiver that turns activity transition results into ActivityUpdates. It checks the
 * intent and takes the last ENTER event in list order. It then maps that event's type with
 * toMooverActivityType and publishes it.
 */
package receivers

import activities.toMooverActivityType
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import logging.DeviceLogger
import updates.ActivityUpdate
import updates.ActivityUpdateHub

/**
 * Target of the activity-transition updates RecognitionActivityRecorder requests: the last
 * entered activity goes to ActivityUpdateHub.
 */
class RecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || !ActivityTransitionResult.hasResult(intent)) {
            DeviceLogger.logInfo(context, "[RecognitionReceiver] intent does not contain activity transitions: $intent")
            return
        }
        // Example: [WALKING enter, WALKING exit, IN_VEHICLE enter] publishes IN_VEHICLE; a batch
        // of only EXIT events, or a null result, returns without logging or publishing.
        val entered = ActivityTransitionResult.extractResult(intent)?.transitionEvents
            ?.lastOrNull { it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER }
            ?: return
        val activity = entered.activityType.toMooverActivityType()
        DeviceLogger.logInfo(context, "[RecognitionReceiver] entered activity $activity")
        ActivityUpdateHub.publish(ActivityUpdate(activity))
    }
}
