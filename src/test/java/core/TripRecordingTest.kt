package core

import activities.ActivityType
import android.content.Intent
import app.activity.recorder.ActivityRecorder
import app.activity.recorder.RecognitionActivityRecorder
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.work.WorkManager
import app.geo.metrics.Debouncer
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import com.google.android.gms.awareness.AwarenessDevice
import com.google.android.gms.location.DetectedActivity
import core.SdkDevice.context
import core.SdkDevice.field
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.triggers.activity_recognition.ActivityRecognitionBroadcastReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import playservices.PlayServicesStandIn
import tasks.ForegroundServiceTask
import trip.recorder.TripRecorder
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Activities from the awareness replacement become a trip, which the STILL countdown completes. */
@RunWith(RobolectricTestRunner::class)
class TripRecordingTest {
    /**
     * The Robolectric shadow, which lets the test register a fake accelerometer and push events to
     * whatever listens to it.
     */
    private val sensorManager = shadowOf(context.getSystemService(SensorManager::class.java))
    /**
     * Registered in setUp, after SdkDevice.setUp, so the sensor recorder finds an accelerometer
     * once a trip starts.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @Before
    fun setUp() {
        SdkDevice.setUp(DetectedActivity.IN_VEHICLE)
        sensorManager.addSensor(accelerometer)
    }

    @After
    fun tearDown() = SdkDevice.tearDown()

    /**
     * Waits on the future of the started service, then reads private fields by reflection, so
     * renaming sdkRef or tripRecorder breaks every test that calls this.
     */
    private fun startTrip(): TripRecorder {
        val service = SdkDevice.startService(SdkDevice.startIntent(ForegroundServiceTask.Geofence)).get()
        return service.field<AtomicReference<MotionSdk>>("sdkRef").get().field("tripRecorder")
    }

    /** A GPS fix [seconds] from now, as the device reports it. */
    private fun reportFix(latitude: Double, speed: Float, seconds: Long = 0) {
        // Both clocks move forward by the same amount, so two fixes look that far apart whichever
        // clock the recorder reads; with seconds = 20, time gains 20_000 ms and
        // elapsedRealtimeNanos gains 20_000_000_000 ns. Longitude stays at 2.35 and accuracy at 5
        // m, so only latitude and speed vary between fixes.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = 2.35
            it.speed = speed
            it.accuracy = 5f
            it.time = System.currentTimeMillis() + seconds * 1000
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000
        })
        // Lets the location listener's work finish before the caller goes on.
        SdkDevice.settle()
    }

    private fun changeActivity(activity: Int) {
        AwarenessDevice.setDetectedActivity(activity)
        // Gives the SDK a pass to observe the new activity before the next change, so ON_BICYCLE
        // is recorded before STILL replaces it.
        SdkDevice.pass(1)
    }

    /**
     * Null when no countdown is pending, as after a manual stop.
     */
    private fun TripRecorder.countdown(): Debouncer<*>? = field("countdown")

    /** The countdown's time is up: its pending timer task runs now. */
    private fun TripRecorder.endCountdown() {
        // Runs the task on the test thread, so the 4 or 10 minute delay is never waited out.
        countdown()!!.field<TimerTask>("task").run()
        SdkDevice.settle()
    }

    /**
     * The repository is called off the main thread; the result is null once no trip is in
     * progress.
     */
    private fun tripInProgress() = offMain { TripRepository(context).getInProgressTrip() }

    /**
     * Reads the triggeredBy column of the first RoomTrip row from trip_db, opened read-only, so it
     * assumes the test has stored a single trip.
     */
    private fun triggeredBy() = SQLiteDatabase.openDatabase(context.getDatabasePath("trip_db").path, null, SQLiteDatabase.OPEN_READONLY)
        .use { db -> db.rawQuery("SELECT triggeredBy FROM RoomTrip", null).use { it.moveToFirst(); it.getString(0) } }

    @Test
    fun activitiesBecomeATripOfSubTripsThatIsCompletedPublishedAndEndsTheService() {
        ActivityRecognitionBroadcastReceiver.registerTrigger(context)
        SdkDevice.settle()
        val activityTrigger = ActivityRecognitionBroadcastReceiver.getPendingIntent(context)
        assertTrue(PlayServicesStandIn.transitions().containsKey(activityTrigger))

        val recorder = startTrip()
        // A trip started by the Geofence task stores "Geofence" as its trigger.
        assertEquals("Geofence", triggeredBy())
        reportFix(48.85, 12f)
        // A single accelerometer reading, which is enough to get an AccelerationRecording saved.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 3f)).build())
        // The sensor recorder hands on its latest reading once a second.
        val tripId = tripInProgress()!!.tripId
        // Polls the exported trip every 100 ms for up to 10 s; when time runs out, check throws
        // IllegalStateException with the given message.
        val deadline = System.currentTimeMillis() + 10_000
        while (offMain { TripRepository(context).exportTrip(tripId) }?.contains("AccelerationRecording") != true) {
            check(System.currentTimeMillis() < deadline) { "no sensor recording saved" }
            Thread.sleep(100)
        }
        // ON_BICYCLE opens a second sub-trip, and STILL then starts the countdown instead of
        // adding a sub-trip.
        changeActivity(DetectedActivity.ON_BICYCLE)
        changeActivity(DetectedActivity.STILL)
        // After cycling the delay is 4 minutes, while STILL straight after IN_VEHICLE gets 10
        // minutes in movementDuringTheCountdownRestartsIt, so the delay follows the activity
        // before STILL.
        assertEquals(TimeUnit.MINUTES.toMillis(4), recorder.countdown()!!.field<Long>("delayMillis"))
        // Running the task completes the trip: it is published to the backend and no longer in
        // progress.
        recorder.endCountdown()

        // single fails unless the backend received exactly one trip.
        val subTrips = SdkDevice.backend.trips.single()["subTrips"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("IN_VEHICLE", "ON_BICYCLE"), subTrips.map { it["estimatedActivity"].asString })
        val recorded = subTrips[0]["sensorData"].asJsonArray.map { it.asJsonObject["type"].asString }
        // The list of recorded types is the failure message, so a missing type shows what was
        // saved instead.
        assertTrue(recorded.toString(), recorded.containsAll(listOf("LocationRecording", "AccelerationRecording")))
        assertEquals(null, tripInProgress())
        // Completion queues the one-shot geofence registration exactly once.
        val geofenceWork = WorkManager.getInstance(context).getWorkInfosForUniqueWork("one_shot_melterix_motion_geofence_register_initial_task").get()
        assertEquals(1, geofenceWork.size)
        // Completion also removes the activity trigger and every fence, then stops the foreground
        // service.
        assertFalse(PlayServicesStandIn.transitions().containsKey(activityTrigger))
        assertEquals(0, AwarenessDevice.getFenceKeys().size)
        assertEquals(MelterixMotionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    @Test
    fun withTheSystemRecorderATransitionBroadcastReachesItsListeners() {
        val detected = mutableListOf<ActivityType>()
        // The system recorder is built directly with an empty callback, outside any trip, to test
        // its broadcast path alone.
        val recorder = RecognitionActivityRecorder(context) {}
        recorder.addListener(object : ActivityRecorder.TripRecorderListener {
            override fun onActivityChanged(newActivity: ActivityType) { detected += newActivity }
        })
        recorder.startRecording()
        SdkDevice.settle()
        // An ENTER transition into ON_BICYCLE, stamped with the current elapsed time.
        val transition = ActivityTransitionEvent(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())
        val broadcast = Intent().also {
            // The result is serialized into the intent extra that ActivityTransitionResult is read
            // from, so the receiver parses it as a real Play Services broadcast.
            SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(transition)), it, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        }
        PlayServicesStandIn.transitions().keys.single { it == recorder.getPendingIntent() }.send(context, 0, broadcast)
        SdkDevice.settle()
        // Exactly one change reaches the listener, mapped to ActivityType.ON_BICYCLE.
        assertEquals(listOf(ActivityType.ON_BICYCLE), detected)

        recorder.stopRecording()
        assertFalse(PlayServicesStandIn.transitions().containsKey(recorder.getPendingIntent()))
    }

    @Test
    fun movementDuringTheCountdownRestartsIt() {
        val recorder = startTrip()
        changeActivity(DetectedActivity.STILL)
        val countdown = recorder.countdown()!!
        // STILL straight after IN_VEHICLE gives a 10 minute delay.
        assertEquals(TimeUnit.MINUTES.toMillis(10), countdown.field<Long>("delayMillis"))
        // about 220 m at 36 km/h
        reportFix(48.850, 10f)
        // The second fix is 20 s after the first, which gives the 36 km/h in the comment above.
        reportFix(48.852, 10f, seconds = 20)
        // The countdown expires after movement was seen, so it is replaced by a new Debouncer and
        // the trip stays open.
        recorder.endCountdown()

        assertNotSame(countdown, recorder.countdown()!!)
        assertNotNull(tripInProgress())
        // Nothing is published while the trip goes on.
        assertTrue(SdkDevice.backend.trips.isEmpty())
    }

    @Test
    fun aManualStopDuringTheCountdownCancelsIt() {
        val recorder = startTrip()
        changeActivity(DetectedActivity.STILL)
        val countdown = recorder.countdown()!!
        // Stopping by hand while the countdown is pending publishes the trip right away.
        recorder.stopTripManually()
        SdkDevice.settle()

        assertEquals(1, SdkDevice.backend.trips.size)
        assertNull(recorder.countdown())
        // TimerTask.cancel returns false when the task had already been cancelled, so false here
        // shows the manual stop cancelled the old countdown.
        assertFalse("the countdown is still scheduled", countdown.field<TimerTask>("task").cancel())
    }
}
