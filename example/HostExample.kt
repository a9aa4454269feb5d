// The short host example (README "Start"): under Robolectric it plays the Android host's part (WorkManager initialized
// as androidx.startup would, the permissions a user grants, a device location) and the Flutter host's part (attaches
// the plugins through the engine stand-in, sends each method call and prints every reply and streamed event).
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import androidx.work.Configuration
import androidx.work.WorkManager
import app.stepcounter.StepCounterFlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import plugin.MelterixPlugin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Robolectric supplies the application and system services, plus a main looper that runs queued
 * work only when a shadow idles it, which is why every wait below idles it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One messenger carries every channel: both plugins register on it through the same binding,
     * and send and listen reach them only by channel name.
     */
    private val messenger = BinaryMessenger()
    /**
     * The steps sink counts it down on each event. It starts at zero and is replaced by a latch of
     * one before each sensor reading is awaited.
     */
    private var streamed = CountDownLatch(0)

    @Test
    fun run() {
        // The Android host's part.
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        // Location, activity recognition, body sensor and notification permissions are all granted
        // before any plugin call.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.BODY_SENSORS, Manifest.permission.BODY_SENSORS_BACKGROUND,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(true)
        // Location must be on both overall and for GPS. The simulated fix carries the current
        // time, so it is recent whenever a plugin reads it.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8566; longitude = 2.3522; accuracy = 10f; time = System.currentTimeMillis()
        })
        // Android binds the trip database's invalidation service declared in the manifest.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MultiInstanceInvalidationService::class.java),
            Robolectric.buildService(MultiInstanceInvalidationService::class.java).create().get().onBind(Intent()),
        )
        // The step counter is declared both as a system feature and as a sensor, so support checks
        // and sensor lookups both find it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))

        // The Flutter host's part.
        val binding = FlutterPluginBinding(app, messenger)
        // The motion plugin runs its whole sequence before the step counter plugin is attached.
        // configure comes first, with an environment name matching an ApiEnvironment value, and
        // stop comes last.
        MelterixPlugin().onAttachedToEngine(binding)
        for ((method, arguments) in listOf(
            "configure" to mapOf("apiKey" to "example-key", "environment" to "dev"),
            "start" to null, "isGpsEnabled" to null, "isTripInProgress" to null,
            "startTripManually" to null, "stopTripManually" to null, "getLogFilePath" to null, "stop" to null,
        )) send("melterix_motion", method, arguments)

        StepCounterFlutterPlugin().onAttachedToEngine(binding)
        // The sink is registered before startStepCounting, so the events that the two readings
        // below produce already have somewhere to go.
        messenger.listen(STEPS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { println("[$STEPS] event $event"); streamed.countDown() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("[$STEPS] error $errorCode: $errorMessage")
            override fun endOfStream() = println("[$STEPS] end of stream")
        })
        // Both bounds get the same current time in milliseconds, so the history read and the
        // deletion ask about the same range.
        val today = System.currentTimeMillis()
        for ((method, arguments) in listOf(
            "isGoogleFitInstalled" to null, "isStepCountingSupported" to null, "startStepCounting" to null,
            "isStepCounting" to null, "getStepHistory" to mapOf("startDay" to today, "endDay" to today),
            "getLogFilePath" to null, "deleteHistory" to mapOf("startDay" to today, "endDay" to today),
        )) {
            send(STEP_COUNTER, method, arguments)
            // The counter starts listening in the background: the host asks until it has.
            if (method == "startStepCounting") repeat(500) { if (send(STEP_COUNTER, "isStepCounting", null, quiet = true) != true) Thread.sleep(10) }
            // Readings are totals since boot, so 1200 then 1230 means 30 steps between them.
            if (method == "startStepCounting") for (stepsSinceBoot in listOf(1200f, 1230f)) {
                // The device's step counter reports steps since boot as the user walks.
                sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)).setValues(floatArrayOf(stepsSinceBoot)).build())
                // A fresh latch for each reading, so the wait ends on this reading's event and not
                // an earlier one.
                streamed = CountDownLatch(1)
                // Up to 500 waits of 10 ms, about five seconds, with the main looper idled between
                // them so work the plugin posts there can reach the sink.
                repeat(500) { if (!streamed.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle() }
            }
        }
        // Counting stops only after the history calls, so the sensor listener stays registered
        // through the whole sequence.
        send(STEP_COUNTER, "stopStepCounting", null)
    }

    private companion object {
        const val STEP_COUNTER = "fr.melterix.melterix_app/step_counter/controller"
        const val STEPS = "fr.melterix.melterix_app/step_counter/steps"
    }

    /** Sends a method call as the Flutter host does, prints its reply (unless quiet) and answers it. */
    private fun send(channel: String, method: String, arguments: Any?, quiet: Boolean = false): Any? {
        val replied = CountDownLatch(1)
        // Only success sets it; errors and notImplemented leave it null, which the isStepCounting
        // poll treats the same as false.
        var answer: Any? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; reply("$method -> $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply("$method -> error $errorCode: $errorMessage")
            override fun notImplemented() = reply("$method -> not implemented")
            private fun reply(text: String) { if (!quiet) println("[$channel] $text"); replied.countDown() }
        })
        // Blocks until one of the three Result callbacks fires, idling the main looper in between
        // so a reply the plugin posts there can run.
        while (!replied.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        // One more idle runs anything queued behind the reply before the next call goes out.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }
}
