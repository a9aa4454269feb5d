package app.scheduling

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import retrofit2.converter.gson.GsonConverterFactory

internal object SensorGson {
    /**
     * Shared Gson instance for SensorRecording serialization.
     */
    internal val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(buildSensorRecordingType())
        .create()

    // Converter factory built on the custom Gson above.
    internal val converterFactory: GsonConverterFactory = GsonConverterFactory.create(gson)

    // Registers the SensorRecording subtypes. Their own `type` field is the label, and it is kept when read back.
    private fun buildSensorRecordingType(): RuntimeTypeAdapterFactory<SensorRecording> =
        RuntimeTypeAdapterFactory.of(SensorRecording::class.java, "type", true)
            .registerSubtype(SensorRecording.LocationRecording::class.java)
            .registerSubtype(SensorRecording.AccelerationRecording::class.java)
            .registerSubtype(SensorRecording.LinearAccelerationRecording::class.java)
            .registerSubtype(SensorRecording.GravityRecording::class.java)
            .registerSubtype(SensorRecording.MagneticFieldRecording::class.java)
            .registerSubtype(SensorRecording.RotationRateRecording::class.java)
}
