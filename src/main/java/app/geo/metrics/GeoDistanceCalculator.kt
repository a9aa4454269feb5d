package app.geo.metrics

import fr.melterix.melterix_motion.sdk.data.SensorRecording

class GeoDistanceCalculator : LocationDistance {
    override fun distanceBetween(
        startLocation: SensorRecording.LocationRecording,
        endLocation: SensorRecording.LocationRecording
    ): Double = pathDistance(startLocation, endLocation) * 1000

    /**
     * An empty speeds list averages to NaN, and NaN stays NaN after conversion.
     */
    override fun average(speeds: List<Double>): Double =
        speeds.average().toKilometersPerHour()

    override fun pathDistance(
        startLocation: SensorRecording.LocationRecording,
        endLocation: SensorRecording.LocationRecording
    ): Double = n1.b_2().a(
        n1.a_2(startLocation.latitude, startLocation.longitude),
        n1.a_2(endLocation.latitude, endLocation.longitude)
    )

    /**
     * Multiplies by 3.6, e.g. 10.0 becomes 36.0.
     */
    fun Double.toKilometersPerHour() = (this * 3600) / 1000
}
