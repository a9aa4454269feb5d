/*
 * Maps the activity type code of a transition event to the name of its DetectedActivity constant,
 * for log lines.
 */
package trigger

import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity

/** Readable names of the activity types in transition events, for the logs. */
object ActivityTypes {

    /**
     * Codes outside the listed constants fall to the else branch and keep the raw number, so an
     * unlisted code n logs as UNKNOWN(n).
     */
    fun getActivityName(event: ActivityTransitionEvent): String = when (event.activityType) {
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.ON_FOOT -> "ON_FOOT"
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.UNKNOWN -> "UNKNOWN"
        DetectedActivity.TILTING -> "TILTING"
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.RUNNING -> "RUNNING"
        else -> "UNKNOWN(${event.activityType})"
    }
}
