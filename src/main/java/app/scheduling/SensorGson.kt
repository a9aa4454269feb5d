package app.scheduling

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shared Gson instance for SensorRecording serialization.
 */
internal val gson: Gson = GsonBuilder()
    .registerTypeAdapterFactory(buildSensorRecordingType())
    .create()

// Converter factory built on the custom Gson above.
internal val converterFactory: GsonConverterFactory = GsonConverterFactory.create(gson)

// Registers the SensorRecording subtypes.
private fun buildSensorRecordingType(): m7.a_2<SensorRecording> =
    m7.a_2.f(SensorRecording::class.java)
        .g(SensorRecording.LocationRecording::class.java)
        .g(SensorRecording.AccelerationRecording::class.java)
        .g(SensorRecording.LinearAccelerationRecording::class.java)
        .g(SensorRecording.GravityRecording::class.java)
        .g(SensorRecording.MagneticFieldRecording::class.java)
        .g(SensorRecording.RotationRateRecording::class.java)
