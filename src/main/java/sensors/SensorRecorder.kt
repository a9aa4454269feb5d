/*
 * Contract for a recording source: callers bracket recording with start and stop and subscribe
 * through the nested SensorRecorderListener, which gets one call per recording.
 */
package sensors

import fr.melterix.melterix_motion.sdk.data.SensorRecording

/**
 * A source of SensorRecordings: between start and stop, each recording goes to every listener.
 */
interface SensorRecorder {
    fun start()

    fun stop()

    fun addListener(sensorRecorderListener: SensorRecorderListener)

    fun removeListener(sensorRecorderListener: SensorRecorderListener)

    interface SensorRecorderListener {
        fun onSensorRecording(sensorRecording: SensorRecording)
    }
}
