/*
 * Models timestamped sensor samples as a sealed hierarchy. Each subclass passes its time and a
 * fixed type label to the base constructor, so code holding a SensorRecording can read date and
 * type without checking the subclass. Location samples copy their fields from an Android Location
 * and leave optional values null when the fix lacks them. The motion subclasses each hold three
 * axis floats.
 */
package fr.melterix.melterix_motion.sdk.data

import android.location.Location
import android.os.Build
import androidx.annotation.Keep
import com.google.android.gms.common.annotation.KeepName

@Keep
sealed class SensorRecording(
    @KeepName
    val date: Long,
    @KeepName
    val type: String,
) {
    @Keep
    class LocationRecording(
        @KeepName
        val latitude: Double,
        @KeepName
        val longitude: Double,
        @KeepName
        val accuracy: Float?,
        @KeepName
        val speed: Float?,
        @KeepName
        val speedAccuracy: Float?,
        @KeepName
        val altitude: Double?,
        time: Long,
    ) :
        SensorRecording(time, "LocationRecording") {
        /**
         * This secondary constructor takes its timestamp from the Location by default. Each
         * optional field is read only when its has-check reports a value, and is null otherwise.
         */
        constructor(location: Location, time: Long = location.time) : this(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = with(location) { if (hasAccuracy()) accuracy else null },
            speed = with(location) { if (hasSpeed()) speed else null },
            speedAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && with(location) { hasSpeedAccuracy() }) {
                location.speedAccuracyMetersPerSecond
            } else {
                null
            },
            altitude = with(location) { if (hasAltitude()) altitude else null },
            time,
        )
    }

    @Keep
    class AccelerationRecording(
        @KeepName
        val x: Float,
        @KeepName
        val y: Float,
        @KeepName
        val z: Float,
        time: Long,
    ) : SensorRecording(time, "AccelerationRecording")

    @Keep
    class LinearAccelerationRecording(
        @KeepName
        val x: Float,
        @KeepName
        val y: Float,
        @KeepName
        val z: Float,
        time: Long,
    ) : SensorRecording(time, "LinearAccelerationRecording")

    @Keep
    class GravityRecording(
        @KeepName
        val x: Float,
        @KeepName
        val y: Float,
        @KeepName
        val z: Float,
        time: Long,
    ) : SensorRecording(time, "GravityRecording")

    /**
     * Unlike the other axis recordings, this one also carries an accuracy string wrapped in
     * MagneticFieldRecordingAccuracy.
     */
    @Keep
    class MagneticFieldRecording(
        @KeepName
        val x: Float,
        @KeepName
        val y: Float,
        @KeepName
        val z: Float,
        @KeepName
        val accuracy: MagneticFieldRecordingAccuracy,
        time: Long,
    ) : SensorRecording(time, "MagneticFieldRecording")

    @Keep
    class RotationRateRecording(
        @KeepName
        val x: Float,
        @KeepName
        val y: Float,
        @KeepName
        val z: Float,
        time: Long,
    ) : SensorRecording(time, "RotationRateRecording")
}
