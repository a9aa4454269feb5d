/*
 * Robolectric tests that drive the sensor recorders through shadowed system services, checking
 * both what they deliver and that stopping unregisters them. JUnit builds a new instance for each
 * test, so each test starts with a shadow SensorManager that holds only an accelerometer and a
 * gyroscope. Input enters through accelerate and the LocationManager shadow. Output leaves through
 * listener into recordings, and awaitRecording polls that list while draining the main looper, so
 * delivery need not be synchronous. Each test ends with stop and then inspects the shadows for
 * registrations that are still left.
 */
package sensors

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SensorRecordersTest {
    /**
     * The Robolectric application, so both services fetched from it are backed by shadows that the
     * tests can drive and inspect.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The !! makes setup fail at once if Robolectric returns no service, instead of failing later
     * inside a test.
     */
    private val sensorManager = context.getSystemService(SensorManager::class.java)!!
    private val locationManager = context.getSystemService(LocationManager::class.java)!!

    /** The device has an accelerometer and a gyroscope, and lacks the three other sensors. */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
    private val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { shadowOf(sensorManager).addSensor(it) }

    /**
     * Copy-on-write, so awaitRecording can scan the list while a callback on another thread
     * appends to it, without a ConcurrentModificationException.
     */
    private val recordings = CopyOnWriteArrayList<SensorRecording>()
    private val listener = object : SensorRecorder.SensorRecorderListener {
        override fun onSensorRecording(sensorRecording: SensorRecording) {
            recordings += sensorRecording
        }
    }

    /**
     * Sends one event with x as given, y 0 and z 9.8 to every listener registered on the shadow
     * manager, so accelerate(3f) produces a reading whose x is 3.
     */
    private fun accelerate(x: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, 9.8f)).build()
    )

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each time, so it waits
     * about three seconds before failing. It returns the first recording of type T in arrival
     * order, not the latest one.
     */
    private inline fun <reified T : SensorRecording> awaitRecording(): T {
        repeat(300) {
            // The return leaves awaitRecording itself, not just the lambda; this is allowed
            // because both awaitRecording and let are inline.
            recordings.filterIsInstance<T>().firstOrNull()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails the test with the name of the recording type that never arrived.
        throw AssertionError("no ${T::class.simpleName}")
    }

    @Test
    fun compositeFansOutDeviceLocationsAndSensorReadings() {
        val androidSensors = AndroidSensorRecorder(context)
        // The listener is added only to the composite, so location and acceleration recordings
        // reaching it show that both child recorders forward through it.
        val recorder = CompositeSensorRecorder(listOf(FusedLocationRecorder(context), androidSensors))
        recorder.addListener(listener)
        recorder.start()

        // Delivers a GPS fix to whatever the recorder registered on the shadow LocationManager.
        // The zero delta on the next line means 48.85 must come back exactly unchanged.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85 })
        accelerate(1f)
        assertEquals(48.85, awaitRecording<SensorRecording.LocationRecording>().latitude, 0.0)
        assertEquals(1f, awaitRecording<SensorRecording.AccelerationRecording>().x)

        recorder.stop()
        // The AndroidSensorRecorder instance is itself the registered sensor listener, so this
        // checks that the composite's stop reached that child.
        assertFalse(shadowOf(sensorManager).hasListener(androidSensors))
        // No GPS location request is left after stop, so the location recorder has removed its
        // updates.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun sensorReadingsAreDebouncedFromTheSensorsTheDeviceHas() {
        val recorder = AndroidSensorRecorder(context).apply {
            addListener(listener)
            start()
        }
        // Start registers the recorder on each sensor the device has. The three missing sensor
        // types must be skipped without throwing.
        assertTrue(shadowOf(sensorManager).hasListener(recorder, accelerometer))
        assertTrue(shadowOf(sensorManager).hasListener(recorder, gyroscope))

        // A burst within the one-second window gives one recording with the latest reading.
        accelerate(1f)
        accelerate(2f)
        accelerate(3f)
        // awaitRecording returns the first acceleration recording, so a value of 3 means no
        // earlier recording carried 1 or 2.
        assertEquals(3f, awaitRecording<SensorRecording.AccelerationRecording>().x)

        recorder.stop()
        // Checked without naming a sensor, so no registration for any sensor may remain.
        assertFalse(shadowOf(sensorManager).hasListener(recorder))
    }
}
