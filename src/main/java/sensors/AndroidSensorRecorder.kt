/*
 * Turns Android hardware sensor events into SensorRecording values for registered listeners. start
 * looks up five sensor types. For each one the device has, it creates a one-second Debouncer and
 * registers this object as the event listener. onSensorChanged routes each event by sensor type to
 * its debouncer. The debouncer passes values to onSensorRecordingUpdate, which fans them out to
 * every listener. stop cancels the debouncers and unregisters from the SensorManager.
 */
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.geo.metrics.Debouncer
import fr.melterix.melterix_motion.sdk.data.MagneticFieldRecordingAccuracy
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import logging.DeviceLogger
import java.util.concurrent.TimeUnit

class AndroidSensorRecorder(
    private val context: Context,
) : SensorRecorder, SensorEventListener {

    /**
     * Each debouncer stays null until start finds its sensor, so events for an unset type are
     * dropped by the safe call; stop cancels but does not clear them.
     */
    private var gravityRecorder: Debouncer<SensorRecording.GravityRecording>? = null
    private var rotationRateRecorder: Debouncer<SensorRecording.RotationRateRecording>? = null
    private var magneticFieldRecorder: Debouncer<SensorRecording.MagneticFieldRecording>? = null
    private var accelerationRecorder: Debouncer<SensorRecording.AccelerationRecording>? = null
    private var linearAccelerationRecorder: Debouncer<SensorRecording.LinearAccelerationRecording>? =
        null

    /**
     * Accuracy changes are ignored; magnetic recordings carry a fixed accuracy instead.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val eventType = event?.sensor?.type
        val eventValues = event?.values

        // Proceeds only when both the sensor type and the value array are present; a null event or
        // sensor falls through to the log below.
        if (!(eventValues == null || eventType == null)) {
            // Wall-clock time at delivery is used, not the event's own timestamp, which Android
            // measures in nanoseconds since boot.
            val eventTimeStamp = System.currentTimeMillis()
            when (eventType) {
                // Indices 0, 1 and 2 are the x, y and z axes in Android's sensor convention.
                Sensor.TYPE_ACCELEROMETER -> accelerationRecorder?.updateValue(
                    SensorRecording.AccelerationRecording(
                        eventValues[0],
                        eventValues[1],
                        eventValues[2],
                        eventTimeStamp
                    )
                )


                Sensor.TYPE_LINEAR_ACCELERATION -> linearAccelerationRecorder?.updateValue(
                    SensorRecording.LinearAccelerationRecording(
                        eventValues[0],
                        eventValues[1],
                        eventValues[2],
                        eventTimeStamp
                    )
                )


                Sensor.TYPE_GRAVITY -> gravityRecorder?.updateValue(
                    SensorRecording.GravityRecording(
                        eventValues[0], eventValues[1], eventValues[2], eventTimeStamp
                    )
                )


                // Accuracy is always recorded as "medium", whatever the sensor reports.
                Sensor.TYPE_MAGNETIC_FIELD -> magneticFieldRecorder?.updateValue(
                    SensorRecording.MagneticFieldRecording(
                        eventValues[0],
                        eventValues[1],
                        eventValues[2],
                        MagneticFieldRecordingAccuracy("medium"),
                        eventTimeStamp
                    )
                )


                Sensor.TYPE_GYROSCOPE -> rotationRateRecorder?.updateValue(
                    SensorRecording.RotationRateRecording(
                        eventValues[0],
                        eventValues[1],
                        eventValues[2],
                        eventTimeStamp
                    )
                )


                else -> DeviceLogger.logInfo(
                    context,
                    "Received event for this sensor ${event.sensor} that's not supported"
                )
            }
        } else {
            // A null event or missing values is logged with the same text as an unsupported type.
            DeviceLogger.logInfo(
                context,
                "Received event for this sensor ${event?.sensor} that's not supported"
            )
        }
    }

    override fun start() {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // 1 second, i.e. 1000 ms, shared by all five debouncers.
        val debounceDelay = TimeUnit.SECONDS.toMillis(1)

        // The string names appear only in log messages; the integer constant selects the sensor.
        registerSensor(Sensor.TYPE_ACCELEROMETER, "android.sensor.accelerometer", sensorManager) {
            accelerationRecorder = Debouncer(
                delayMillis = debounceDelay,
                onValueChanged = ::onSensorRecordingUpdate,
                context = context,
            )
        }

        registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, "android.sensor.linear_acceleration", sensorManager) {
            linearAccelerationRecorder = Debouncer(
                delayMillis = debounceDelay,
                onValueChanged = ::onSensorRecordingUpdate,
                context = context,
            )
        }

        registerSensor(Sensor.TYPE_GRAVITY, "android.sensor.gravity", sensorManager) {
            gravityRecorder = Debouncer(
                delayMillis = debounceDelay, onValueChanged = ::onSensorRecordingUpdate,
                context = context
            )
        }

        registerSensor(Sensor.TYPE_MAGNETIC_FIELD, "android.sensor.magnetic_field", sensorManager) {
            magneticFieldRecorder = Debouncer(
                delayMillis = debounceDelay, onValueChanged = ::onSensorRecordingUpdate,
                context = context
            )
        }

        registerSensor(Sensor.TYPE_GYROSCOPE, "android.sensor.gyroscope", sensorManager) {
            rotationRateRecorder = Debouncer(
                delayMillis = debounceDelay, onValueChanged = ::onSensorRecordingUpdate,
                context  = context
            )
        }
    }

    private fun registerSensor(
        androidSensorConstant: Int,
        sensorName: String,
        sensorManager: SensorManager,
        block: () -> Unit
    ) {
        // getDefaultSensor returns null when the device lacks this sensor type, which takes the
        // else branch.
        val sensor = sensorManager.getDefaultSensor(androidSensorConstant)
        DeviceLogger.logInfo(this.context, "$sensorName $sensor")
        if (sensor != null) {
            // The debouncer is created before registration, so events that arrive immediately find
            // a non-null recorder instead of being dropped.
            block()
            // The same listener object serves every sensor, which is why onSensorChanged
            // dispatches on the event's type.
            sensorManager.registerListener(
                this, sensor, SensorManager.SENSOR_DELAY_NORMAL
            )

            DeviceLogger.logInfo(
                context,
                "$sensorName $sensor is available.",
            )
        } else {
            DeviceLogger.logInfo(
                context,
                "$sensorName not available in this device",
            )
        }
    }

    /**
     * A plain list with no synchronization, shared by add, remove and the debounced update path.
     */
    private val listeners = mutableListOf<SensorRecorder.SensorRecorderListener>()
    override fun removeListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        listeners.remove(sensorRecorderListener)
    }

    override fun addListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        listeners.add(sensorRecorderListener)
    }

    /**
     * Passed to each Debouncer as onValueChanged, so listeners see debounced values, not raw
     * events.
     */
    private fun onSensorRecordingUpdate(recording : SensorRecording) {
        for (listener in listeners) {
            listener.onSensorRecording(recording)
        }
    }

    override fun stop() {
        // Pending debounced values are cancelled before unregistering. The single
        // unregisterListener call then removes this listener from every sensor it was registered
        // for.
        gravityRecorder?.run { cancel() }
        magneticFieldRecorder?.run { cancel() }
        rotationRateRecorder?.run { cancel() }
        accelerationRecorder?.run { cancel() }
        linearAccelerationRecorder?.run { cancel() }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.unregisterListener(this)
    }

}
