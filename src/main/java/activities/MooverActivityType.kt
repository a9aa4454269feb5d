/*
 * Maps activity recognition results onto the SDK's own ActivityType. A snapshot response is
 * reduced to the type code of its most probable activity, and that code is matched against
 * DetectedActivity's constants.
 */
package activities

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse
import com.google.android.gms.location.DetectedActivity

/** The most probable activity of a snapshot, as the SDK names it. */
fun DetectedActivityResponse.toMooverActivityType(): ActivityType =
    activityRecognitionResult.mostProbableActivity.type.toMooverActivityType()

/** A DetectedActivity type code: 0 vehicle, 1 bicycle, 2/7/8 on foot (walking, running), 3 still, else unknown. */
fun Int.toMooverActivityType(): ActivityType = when (this) {
    DetectedActivity.IN_VEHICLE -> ActivityType.IN_VEHICLE
    DetectedActivity.ON_BICYCLE -> ActivityType.ON_BICYCLE
    DetectedActivity.ON_FOOT, DetectedActivity.WALKING, DetectedActivity.RUNNING -> ActivityType.ON_FOOT
    DetectedActivity.STILL -> ActivityType.STILL
    else -> ActivityType.UNKNOWN
}
