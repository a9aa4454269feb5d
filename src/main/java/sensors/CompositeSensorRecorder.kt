package sensors

/**
 * Forwards each SensorRecorder call to every delegate in list order, so a listener added here
 * receives recordings from all delegates. An empty list makes every call a no-op.
 */
class CompositeSensorRecorder(private val delegates: List<SensorRecorder>) : SensorRecorder {
    override fun start() {
        for (recorder in delegates) {
            recorder.start()
        }
    }

    override fun removeListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        for (recorder in delegates) {
            recorder.removeListener(sensorRecorderListener)
        }
    }

    override fun addListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        for (recorder in delegates) {
            recorder.addListener(sensorRecorderListener)
        }
    }

    override fun stop() {
        for (recorder in delegates) {
            recorder.stop()
        }
    }
}
