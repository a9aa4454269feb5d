/*
 * Declares the blocking reads and writes on trips, their sub-trips, each sub-trip's sensor
 * recordings and the stored geofence centres. Callers find the open trip and sub-trip through the
 * in-progress queries, then read or update rows by id.
 */
package app.trip.storage

import app.trip.model.GeofenceCoordinate
import app.trip.model.SubTrip
import app.trip.model.SubTripSensorData
import app.trip.model.TripEntity

/** Queries on the trip database; implemented by hand in [TripDaoImpl]. */
interface TripDao {
    /** The completed trips (end date set), oldest first. */
    fun getTrips(): List<TripEntity>

    /** Deletes every trip with its sub-trips and recordings. */
    fun clearTrips()

    /** Deletes the trip with its sub-trips and recordings. */
    fun deleteTrip(tripId: String)

    /**
     * Null when no trip has this id.
     */
    fun getTrip(tripId: String): TripEntity?

    fun updateTrip(trip: TripEntity)

    fun insertTrip(trip: TripEntity)

    /** The latest started trip that has no end date. */
    fun getInProgressTripId(): String?

    /** The latest started sub-trip of the trip that has no end date. */
    fun getActiveSubTrip(tripId: String): SubTrip?

    fun getSubTrip(tripId: String, subTripId: String): SubTrip?

    fun updateSubTrip(subTrip: SubTrip)

    /**
     * The sub-trip keeps the trip id, which later ties it to its recordings.
     */
    fun insertSubTrip(subTrip: SubTrip)

    /** The trip's sub-trips in start order, each with its recordings in insertion order. */
    fun getSubTripsWithSensorData(tripId: String): Map<SubTrip, List<SubTripSensorData>>

    /**
     * Adds one recording row, whose trip and sub-trip ids should match an existing sub-trip.
     */
    fun insertSensorData(sensorData: SubTripSensorData)

    /** The geofence centre with the latest date. */
    fun getLastLocation(): GeofenceCoordinate?

    fun insertLocation(coordinate: GeofenceCoordinate)

    /**
     * Empties the geofence centres only; trips are left untouched.
     */
    fun clearLocations()
}
