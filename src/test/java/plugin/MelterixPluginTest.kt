package plugin

import android.Manifest.permission.BODY_SENSORS
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Environment
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.scheduling.TaskSchedulers
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import com.google.android.gms.location.DetectedActivity
import core.SdkDevice
import core.SdkDevice.context
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import fr.melterix.melterix_motion.sdk.geofence.GeofenceBroadcastReceiver
import fr.melterix.melterix_motion.sdk.trips.tasks.TripStarterTask
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playservices.PlayServicesStandIn
import storage.ConfigPreferences
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** The plugin as the Flutter host drives it, through channel melterix_motion. */
@RunWith(RobolectricTestRunner::class)
class MelterixPluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = MelterixPlugin()
    /**
     * A getter, so each use fetches the WorkManager instance for the context of the current test.
     */
    private val workManager get() = WorkManager.getInstance(context)

    @Before
    fun setUp() = SdkDevice.setUp(DetectedActivity.IN_VEHICLE)

    @After
    fun tearDown() = SdkDevice.tearDown()

    private fun attach() {
        plugin.onAttachedToEngine(FlutterPluginBinding(context, messenger))
        SdkDevice.settle()
    }

    /**
     * Every outcome is appended to the same list as a success value, an "error:" code or
     * "notImplemented", so each test compares a single value.
     */
    private fun result(reply: MutableList<Any?>) = object : MethodChannel.Result {
        override fun success(result: Any?) { reply.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.add("error:$errorCode") }
        override fun notImplemented() { reply.add("notImplemented") }
    }

    /** Sends a call as the Flutter host does, waits for its reply, then for the work it queued. */
    private fun call(method: String, arguments: Any? = null): Any? {
        // A thread-safe list, because the reply may be added from another thread while this loop
        // reads it.
        val reply = CopyOnWriteArrayList<Any?>()
        messenger.invokeMethod("melterix_motion", method, arguments, result(reply))
        val deadline = System.currentTimeMillis() + 10_000
        while (reply.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "no reply to $method" }
            // Idling the main looper runs any reply posted to it, and the 5 ms sleep gives
            // background threads time; after 10 s the call fails.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        SdkDevice.settle()
        // single fails if the plugin answered more than once.
        return reply.single()
    }

    /**
     * Work still enqueued, blocked or running; finished and cancelled work is left out.
     */
    private fun active(tag: String) = workManager.getWorkInfosByTag(tag).get().filter { !it.state.isFinished }

    /** Whether DeviceLogger wrote a line holding [text] (once the log scheduler is idle). */
    private fun logged(text: String): Boolean {
        val done = CountDownLatch(1)
        // The latch opens only after the log work posted before it, so ShadowLog already holds
        // every earlier DeviceLogger line.
        TaskSchedulers.logScheduler.postCallback({ done.countDown() }, null)
        check(done.await(10, TimeUnit.SECONDS))
        return ShadowLog.getLogsForTag("DeviceLogger").any { text in it.msg }
    }

    /** The app's own process runs; the trip service's process beside it when [running]. */
    private fun setTripRunning(running: Boolean) = shadowOf(context.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(context.packageName, "${context.packageName}:melterix_motion").take(if (running) 2 else 1)
            .map { RunningAppProcessInfo(it, 2, null).apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE } })

    private fun serviceIntents() = SdkDevice.serviceIntents()

    /**
     * The one-hour delay keeps the starter enqueued until something cancels it, and result.get()
     * waits until it is enqueued.
     */
    private fun queueTripStarter() = workManager.enqueue(
        OneTimeWorkRequestBuilder<TripStarterTask>().addTag(STARTER).setInitialDelay(1, TimeUnit.HOURS).build()
    ).result.get()

    @Test
    fun attachRegistersTheBackgroundTasksAndTheActivityTrigger() {
        // Queued before attach, so its absence afterwards shows that attaching cancels the trip
        // starter.
        queueTripStarter()
        attach()
        assertEquals(1, active("melterix_motion_trip_publisher_task").size)
        assertEquals(1, active(NETWORK).size)
        // Counted in any state, since the geofence registration may already have finished.
        assertEquals(1, workManager.getWorkInfosByTag(GEOFENCE).get().size)
        assertTrue(active(STARTER).isEmpty())
        // The one transition registration is the activity trigger.
        assertEquals(1, PlayServicesStandIn.transitions().size)
    }

    @Test
    fun geofenceRegistrationIsQueuedOnlyWithNoRunningTripAndNoStoredLocation() {
        // The trip process is running during attach and is gone before configure, while a stored
        // location exists, so neither step may queue geofence registration.
        setTripRunning(true)
        attach()
        setTripRunning(false)
        offMain { TripRepository(context).saveLocation(LocationRecording(48.85, 2.35, 5f, 0f, 0f, 35.0, 1L)) }
        call("configure", mapOf("apiKey" to "key", "environment" to "dev"))
        assertTrue(workManager.getWorkInfosByTag(GEOFENCE).get().isEmpty())
    }

    @Test
    fun configureSavesAndRegistersAgainElseAnswersMissingParams() {
        val preferences = ConfigPreferences(context)
        // Starts with no saved configuration, so attach has nothing to register.
        preferences.clear()
        attach()
        // With no configuration yet, the activity trigger is not registered.
        assertTrue(PlayServicesStandIn.transitions().isEmpty())
        // A missing argument map, a blank apiKey and a missing environment are each refused.
        for (arguments in listOf(null, mapOf("apiKey" to " ", "environment" to "prod"), mapOf("apiKey" to "key"))) {
            assertEquals("error:MISSING_CONFIGURATION_PARAMS", call("configure", arguments))
        }
        // Refused calls save nothing.
        assertNull(preferences.loadConfig())

        // A valid call answers null, saves the configuration and registers the activity trigger
        // once.
        assertNull(call("configure", mapOf("apiKey" to "key", "environment" to "prod")))
        assertEquals(SdkConfiguration("key", ApiEnvironment.prod), preferences.loadConfig())
        assertEquals(1, PlayServicesStandIn.transitions().size)
    }

    @Test
    fun startWarmsUpActivityDetection() {
        attach()
        assertEquals(true, call("start"))
        assertTrue(logged("Fence API Warm-up succeeded for activity: IN_VEHICLE"))
    }

    @Test
    fun stopClearsConfigurationAndDatabaseAndRemovesEveryTrigger() {
        attach()
        // A geofence registered earlier, a stored location and a queued trip starter.
        PlayServicesStandIn.geofences()[GeofenceBroadcastReceiver.getGeofencePendingIntent(context)] = emptyList()
        offMain { TripRepository(context).saveLocation(LocationRecording(48.85, 2.35, 5f, 0f, 0f, 35.0, 1L)) }
        queueTripStarter()

        // Stop answers true and then undoes all of the state set up above, and stops the
        // foreground service.
        assertEquals(true, call("stop"))
        assertNull(ConfigPreferences(context).loadConfig())
        assertNull(offMain { TripRepository(context).getLastLocation() })
        assertTrue(PlayServicesStandIn.geofences().isEmpty())
        assertTrue(PlayServicesStandIn.transitions().isEmpty())
        assertEquals(MelterixMotionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        assertTrue(active(STARTER).isEmpty())
        assertTrue(active(NETWORK).isEmpty())
    }

    @Test
    fun startTripManuallyStartsTheServiceOnlyWhenEveryGuardPasses() {
        attach()
        // All four guards fail at first; the loop below shows they are checked in order: location,
        // BODY_SENSORS permission, saved configuration, then no running trip.
        SdkDevice.setLocationEnabled(false)
        shadowOf(context).denyPermissions(BODY_SENSORS)
        ConfigPreferences(context).clear()
        setTripRunning(true)
        // Each refusal logs its first failing guard; that guard is then lifted.
        val guards = listOf<Pair<String, () -> Unit>>(
            "GPS is not enabled" to { SdkDevice.setLocationEnabled(true) },
            "Sdk Permission are not granted" to { shadowOf(context).grantPermissions(BODY_SENSORS) },
            "Did not found saved sdk configuration" to { ConfigPreferences(context).save(SdkConfiguration("key", ApiEnvironment.dev)) },
            "Seems like a Trip is running" to { setTripRunning(false) },
        )
        for ((reason, lift) in guards) {
            assertNull(call("startTripManually"))
            // The reason is the assertion message, so a failure names the guard that was not
            // logged.
            assertTrue(reason, logged("[MelterixPlugin] $reason"))
            assertTrue(serviceIntents().isEmpty())
            lift()
        }
        // Each refusal also logs this general line.
        assertTrue(logged("Cannot trigger manual start of trip"))

        assertNull(call("startTripManually"))
        // With every guard lifted, exactly one start intent reaches the service, carrying the
        // manual trigger in its start extra.
        assertEquals("Moover", serviceIntents().single().getStringExtra("melterix_motion_sdk_start_trigger_key"))
    }

    @Test
    fun stopTripManuallyStopsOnlyARunningTrip() {
        attach()
        // With no trip process running, the stop is refused and only logged.
        assertNull(call("stopTripManually"))
        assertTrue(logged("[MelterixPlugin] Seems like no Trip is running"))
        assertTrue(serviceIntents().isEmpty())

        setTripRunning(true)
        assertNull(call("stopTripManually"))
        // A running trip gets one intent whose stop flag is true.
        assertTrue(serviceIntents().single().getBooleanExtra("melterix_motion_stop_trip", false))
    }

    @Test
    fun tripInProgressFollowsTheTripServiceProcess() {
        attach()
        assertEquals(false, call("isTripInProgress"))
        setTripRunning(true)
        assertEquals(true, call("isTripInProgress"))
    }

    @Test
    fun gpsEnabledFollowsTheDeviceLocationSwitch() {
        attach()
        // Location is on by default on the fake device.
        assertEquals(true, call("isGpsEnabled"))
        SdkDevice.setLocationEnabled(false)
        assertEquals(false, call("isGpsEnabled"))
    }

    @Test
    fun logFilePathIsAZipOfBothProcessesLogsOrNull() {
        attach()
        // Waits for the log work started by attach, so no late write recreates the folders deleted
        // below.
        logged("")
        val documents = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val folders = listOf(context.packageName, "${context.packageName}:melterix_motion").map { File(documents, it) }
        folders.forEach { it.deleteRecursively() }
        // With neither process's folder present there is nothing to zip, so the answer is null.
        assertNull(call("getLogFilePath"))

        // The main folder gets log.0 and the service folder log.1; each is zipped under its
        // folder's name.
        folders.forEachIndexed { index, folder -> folder.mkdirs(); File(folder, "log.$index").writeText("a log line\n") }
        val zip = call("getLogFilePath") as String
        ZipFile(zip).use { file ->
            folders.forEachIndexed { index, folder -> assertTrue(file.getEntry("${folder.name}/log.$index") != null) }
        }
    }

    @Test
    fun unknownMethodsAreNotImplementedAndCallsAfterDetachAnswerUninitialized() {
        attach()
        assertEquals("notImplemented", call("fly"))

        // After detaching, onMethodCall is called directly and answers synchronously, so its reply
        // is in the list at once with no looper pumping.
        plugin.onDetachedFromEngine(FlutterPluginBinding(context, messenger))
        fun answer(method: String) = CopyOnWriteArrayList<Any?>()
            .also { plugin.onMethodCall(MethodCall(method, null), result(it)) }.single()
        for (method in listOf("start", "stop", "startTripManually", "stopTripManually", "isTripInProgress", "isGpsEnabled")) {
            assertEquals(method, "error:UNINITIALIZED_SDK", answer(method))
        }
        // getLogFilePath answers null instead of the uninitialized error.
        assertNull(answer("getLogFilePath"))
    }

    /**
     * WorkManager tags of the background tasks that several tests check.
     */
    private companion object {
        const val STARTER = "melterix_motion_trip_starter_task"
        const val NETWORK = "melterix_motion_network_changed_task"
        const val GEOFENCE = "melterix_motion_geofence_register_initial_task"
    }
}
