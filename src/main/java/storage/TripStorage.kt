/*
 * Describes the trip store as the recorder uses it: a trip is started, sub-trips are started with
 * an estimated activity and ended, sensor recordings are added under a trip and sub-trip id, and
 * the trip is ended. After that getTripIds lists it for publishing, exportTrip serialises it and
 * deleteTrip removes it. The geofence centre is kept apart through saveLocation, getLastLocation
 * and clearLastLocation.
 */
package storage

import activities.ActivityType
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import model.Trip
import tasks.ForegroundServiceTask

/**
 * The SDK's local store of recorded trips and of the geofence centre. Its one implementation is
 * app.trip.storage.TripRepository.
 */
interface TripStorage {
    /** Ids of the completed trips, which are ready to be published. */
    fun getTripIds(): List<String>

    fun clearTrips()

    fun deleteTrip(tripId: String)

    /** The trip as JSON, or null when there is no such trip. */
    fun exportTrip(tripId: String): String?

    fun addSensorRecording(tripId: String, subTripId: String, sensorRecording: SensorRecording)

    /** The latest stored geofence centre, or null. */
    fun getLastLocation(): LocationRecording?

    fun clearLastLocation()

    fun endSubTrip(tripId: String, subTripId: String, endDate: Long)

    fun getInProgressTrip(): Trip?

    fun endTrip(tripId: String, endDate: Long)

    fun saveLocation(coordinate: LocationRecording)

    /** Starts a sub-trip and answers its id. */
    fun startSubTrip(tripId: String, startDate: Long, estimatedActivity: ActivityType): String

    fun flushDatabase()

    fun startTrip(tripId: String, startTimeMillis: Long, task: ForegroundServiceTask?)
}
