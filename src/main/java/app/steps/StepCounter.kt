/*
 * Bridges the device step-counter sensor to one Int callback. startListening registers this object
 * at the fastest rate, requests a flush and logs the outcome, then lets the base class store the
 * callback. onSensorChanged turns the first event value into a count and forwards it when it is
 * not negative. stopListening unregisters before the base class clears the callback.
 */
package app.steps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import logging.StepCounterLogger
import util.toStepCount

class StepCounter @JvmOverloads constructor(
    private val context: Context,
    private val sensorManager: SensorManager = context
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
) : StepListenerBase(), SensorEventListener {

    /**
     * Readable anywhere but assigned only through setCallback, which the base class calls on start
     * and stop.
     */
    var stepsCallback: ((Int) -> Unit)? = null
        private set
    override fun setCallback(callback: ((Int) -> Unit)?) { stepsCallback = callback }

    override fun startListening(onStepsCountUpdate: (Int) -> Unit) {
        var registered = false
        val stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepCounterSensor != null) {
            registered = sensorManager.registerListener(
                this, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST)
            sensorManager.flush(this)
        }
        // registered stays false both when the device has no step counter and when registration is
        // refused, so both cases log an error.
        if (registered)
            StepCounterLogger.log(context, TAG, "Started listening to sensor $stepCounterSensor")
        else
            StepCounterLogger.error(context, TAG,
                "Could not register listener for sensor $stepCounterSensor (isWakeUpSensor: ${stepCounterSensor?.isWakeUpSensor})",
                Exception("SENSOR_REGISTER_FAILURE"))

        super.startListening(onStepsCountUpdate)
    }

    override fun stopListening() {
        sensorManager.unregisterListener(this)
        super.stopListening()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        StepCounterLogger.log(context, TAG, "Accuracy changed $accuracy")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event or an empty values array yields 0, which still passes the check below.
        val steps = event?.values?.firstOrNull()?.toStepCount() ?: 0
        StepCounterLogger.log(context, TAG, "onSensorChanged: $steps")

        // Negative counts are dropped without calling back.
        if (steps >= 0)
            stepsCallback?.invoke(steps)
    }

    companion object {
        private val TAG = StepCounter::class.java.simpleName
    }
}
