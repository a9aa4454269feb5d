package app.trip.model

/** A row of table RoomTrip; [flags] is column triggeredBy. */
data class TripEntity(
    val id: String,
    val startDate: Long,
    val endDate: Long?,
    val flags: String?,
)
