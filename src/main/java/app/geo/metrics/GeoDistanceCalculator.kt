/*
 * Measures the distance between two recorded locations with Android's Location.distanceBetween.
 * pathDistance gives kilometres, distanceBetween turns that into metres, and average turns a speed
 * list into km/h.
 */
package app.geo.metrics

import android.location.Location
import fr.melterix.melterix_motion.sdk.data.SensorRecording

class GeoDistanceCalculator : LocationDistance {
    /**
     * Multiplies the kilometre result by 1000 to get metres, so 1.5 km becomes 1500.
     */
    override fun distanceBetween(
        startLocation: SensorRecording.LocationRecording,
        endLocation: SensorRecording.LocationRecording
    ): Double = pathDistance(startLocation, endLocation) * 1000

    /**
     * An empty list averages to NaN, and a mean of 10 becomes 36.
     */
    override fun average(speeds: List<Double>): Double =
        speeds.average().toKilometersPerHour()

    override fun pathDistance(
        startLocation: SensorRecording.LocationRecording,
        endLocation: SensorRecording.LocationRecording
    ): Double = FloatArray(1).also {
        // Distance in metres on the WGS84 ellipsoid, returned in km.
        Location.distanceBetween(
            startLocation.latitude, startLocation.longitude,
            endLocation.latitude, endLocation.longitude, it
        )
    }[0] / 1000.0

    fun Double.toKilometersPerHour() = (this * 3600) / 1000
}
