package app.trip.model

/** A row of table RoomTrip. */
data class TripEntity(
    val id: String,
    val startDate: Long,
    val endDate: Long?,
    val triggeredBy: String?,
)
