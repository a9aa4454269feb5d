/*
 * Measures the distance between the stored geofence centre and a fix, compares it with the 100 m
 * radius, logs the distance, and answers whether a trip should start.
 */
package trip

import android.content.Context
import android.location.Location
import app.geo.metrics.LocationDistance
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import logging.DeviceLogger

/**
 * Decides from the current fix whether the user has left the stored geofence centre, i.e. is
 * further from it than the geofence radius.
 */
object TripDetector {

    /** The radius of the geofence registered around the centre, in metres. */
    private const val GEOFENCE_RADIUS_METERS = 100.0

    fun shouldStartTrip(
        context: Context,
        location: Location,
        recording: SensorRecording.LocationRecording,
        distanceCalculator: LocationDistance
    ): Boolean {
        val distance = distanceCalculator.distanceBetween(recording, SensorRecording.LocationRecording(location))
        // Strictly greater: a fix exactly 100.0 m away still counts as inside, so no trip starts.
        val moved = distance > GEOFENCE_RADIUS_METERS
        DeviceLogger.logInfo(
            context,
            "[TripDetector] Current location is ${distance}m from the geofence centre, trip start: $moved"
        )
        return moved
    }
}
