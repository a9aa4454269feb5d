/*
 * Groups a start location, an end location, the collected speeds and the time of the last speed
 * update.
 */
package app.geo.metrics

import fr.melterix.melterix_motion.sdk.data.SensorRecording

data class StillCountDownMetaData(
    val startLocation: SensorRecording.LocationRecording,
    val endLocation: SensorRecording.LocationRecording,
    val speeds: List<Double>,
    val lastSpeedUpdateTime: Long
)
