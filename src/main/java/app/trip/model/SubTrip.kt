package app.trip.model

import activities.ActivityType

/** A row of table RoomSubTrip; [activityType] is column estimatedActivity, stored by name. */
data class SubTrip(
    val id: String,
    val startDate: Long,
    val endDate: Long?,
    val activityType: ActivityType,
    val tripId: String,
)
