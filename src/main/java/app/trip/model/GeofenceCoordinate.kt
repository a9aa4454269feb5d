package app.trip.model

/** A row of table RoomGeofenceCoordinate: a stored geofence centre, keyed by its [date]. */
data class GeofenceCoordinate(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val speed: Float?,
    val speedAccuracy: Float?,
    val altitude: Double?,
    val date: Long,
)
