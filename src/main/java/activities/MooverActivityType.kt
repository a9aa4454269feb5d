package activities

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse

/** The most probable activity of a snapshot, as the SDK names it. */
fun DetectedActivityResponse.toMooverActivityType(): ActivityType =
    activityRecognitionResult.mostProbableActivity.type.toMooverActivityType()

/** A DetectedActivity type code: 0 vehicle, 1 bicycle, 2/7/8 on foot (walking, running), 3 still, else unknown. */
fun Int.toMooverActivityType(): ActivityType = when (this) {
    0 -> ActivityType.IN_VEHICLE
    1 -> ActivityType.ON_BICYCLE
    2, 7, 8 -> ActivityType.ON_FOOT
    3 -> ActivityType.STILL
    else -> ActivityType.UNKNOWN
}
