package model

import activities.ActivityType

/** The trip being recorded and its current sub-trip. */
data class Trip(val tripId: String, val subTripId: String, val activity: ActivityType)
