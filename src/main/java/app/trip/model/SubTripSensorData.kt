package app.trip.model

/** A row of table RoomSubTripSensorData (its id is generated); [data] is column recording, a recording as JSON. */
data class SubTripSensorData(
    val tripId: String,
    val subTripId: String,
    val data: String,
)
