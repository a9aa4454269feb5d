/*
 * Exercises the geofence path end to end. A unique one-shot work registers an exit geofence at the
 * device's current location and stores that location as the trip centre. The receiver starts the
 * foreground service on an exit, the trip starter compares a fresh location with the stored
 * centre, and removal drops the geofence before clearing stored trips. PlayServicesStandIn answers
 * the Play services calls, exposes the registered geofences and can be made to fail. Each work is
 * followed by its unique name until it finishes.
 */
package core

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.geofence.DelegateGeofenceHelper
import app.geofence.OneTimeGeofenceScheduler
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import core.SdkDevice.context
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import fr.melterix.melterix_motion.sdk.geofence.GeofenceBroadcastReceiver
import fr.melterix.melterix_motion.sdk.trips.tasks.TripStarterTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playservices.PlayServicesStandIn
import app.scheduling.TripScheduler
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import java.util.concurrent.TimeUnit

/** Geofence registration, geofence exit, the trip starter and geofence removal. */
@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest {
    /**
     * The unique work name of the geofence registration, which the tests follow and count.
     */
    private val registration = "one_shot_melterix_motion_geofence_register_initial_task"
    private val oneTimeStarter = "melterix_motion_one_time_trip_starter_task"
    /**
     * Fetched again on every use, since SdkDevice.setUp initializes a new WorkManager for each
     * test.
     */
    private val workManager get() = WorkManager.getInstance(context)
    private val repository by lazy { TripRepository(context) }

    @Before
    fun setUp() = SdkDevice.setUp(DetectedActivity.STILL)

    @After
    fun tearDown() {
        // Waits for the cancellation to apply before the device is torn down, so no registration
        // or starter outlives the test.
        workManager.cancelAllWork().result.get()
        SdkDevice.tearDown()
    }

    /** The device's GPS fix (what Play services answers as the current location); null: none. */
    private fun deviceAt(latitude: Double?) = shadowOf(context.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(GPS_PROVIDER, latitude?.let {
            Location(GPS_PROVIDER).apply {
                this.latitude = it
                longitude = 2.35
                accuracy = 5f
                // Stamped with the current wall-clock and elapsed-realtime clocks, as a location
                // just taken would be.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        })

    /** Lets the work run to its end, [stepSeconds] of device time at a time. */
    private fun finish(work: () -> List<WorkInfo>, stepSeconds: Long = 0): WorkInfo.State {
        // The 60 s limit is wall-clock time, separate from the device time that idleFor advances.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // A step of zero only runs what is already due; a positive step also advances the main
            // looper's clock, letting delayed work fall due.
            shadowOf(Looper.getMainLooper()).idleFor(stepSeconds, TimeUnit.SECONDS)
            // The state stays null while the unique name does not list exactly one work, so the
            // loop keeps waiting.
            val state = work().singleOrNull()?.state
            // Settling before returning lets the work's follow-ups, such as service starts, run
            // before the caller checks them.
            if (state?.isFinished == true) return state.also { SdkDevice.settle() }
            check(System.currentTimeMillis() < deadline) { "work did not finish" }
            // Gives WorkManager's background threads time to progress between polls.
            Thread.sleep(5)
        }
    }

    /**
     * Answers a lambda rather than a list, so each pass of finish queries the current state.
     */
    private fun unique(name: String) = { workManager.getWorkInfosForUniqueWork(name).get() }

    private fun register(stepSeconds: Long = 0): WorkInfo.State {
        OneTimeGeofenceScheduler(context, workManager).enqueue()
        return finish(unique(registration), stepSeconds)
    }

    private fun centre() = offMain { repository.getLastLocation() }

    /** The triggers of the service starts sent since the last call. */
    private fun startedTriggers() = SdkDevice.serviceIntents().map { it.getStringExtra("melterix_motion_sdk_start_trigger_key") }

    @Test
    fun registrationAddsAnExitGeofenceAtTheCurrentLocationAndStoresItsCentre() {
        deviceAt(48.85)
        // The registration adds one geofence on the receiver's pending intent, with the device's
        // latitude, a 100 m radius and exit transitions only.
        assertEquals(WorkInfo.State.SUCCEEDED, register())
        val fence = PlayServicesStandIn.geofences()[GeofenceBroadcastReceiver.getGeofencePendingIntent(context)]!!.single()
        assertEquals(listOf(48.85, 100.0, Geofence.GEOFENCE_TRANSITION_EXIT.toDouble()),
            listOf(fence.latitude, fence.radius.toDouble(), fence.transitionTypes.toDouble()))
        assertEquals(48.85, centre()!!.latitude, 0.0)
    }

    @Test
    fun withoutALocationRegistrationGivesUpAfterFourTries() {
        val start = SystemClock.elapsedRealtime()
        // One-second steps let each try's location timeouts expire on the device clock, and the
        // work still succeeds without a location. The elapsed device time divided by one minute,
        // in integer division, must be 4, so anything from 4:00 to 4:59 passes.
        assertEquals(WorkInfo.State.SUCCEEDED, register(stepSeconds = 1))
        // Each try waits about a minute for a fix: Play services' retries, then the LocationManager's.
        assertEquals(4L, (SystemClock.elapsedRealtime() - start) / TimeUnit.MINUTES.toMillis(1))
        // A location that appears after the work gave up, even with five more minutes passing,
        // registers nothing and stores no centre.
        deviceAt(48.85)
        SdkDevice.pass(5)
        assertTrue(PlayServicesStandIn.geofences().isEmpty())
        assertNull(centre())
    }

    @Test
    fun aFailedCheckRegistersNothing() {
        deviceAt(48.85)
        val tripProcess = RunningAppProcessInfo("${context.packageName}:melterix_motion", 2, null)
            .apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
        // Each step fails one check and undoes the step before it, so exactly one check fails per
        // registration. In order: location off, background location denied, no configuration, then
        // tripProcess running at foreground importance.
        listOf(
            { SdkDevice.setLocationEnabled(false) },
            { SdkDevice.setLocationEnabled(true); shadowOf(context).denyPermissions(ACCESS_BACKGROUND_LOCATION) },
            { shadowOf(context).grantPermissions(ACCESS_BACKGROUND_LOCATION); ConfigPreferences(context).clear() },
            {
                ConfigPreferences(context).save(SdkConfiguration("key", ApiEnvironment.dev))
                shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(tripProcess))
            },
        ).forEach { failCheck ->
            failCheck()
            // A failed check still ends the work as SUCCEEDED, with no geofence added.
            assertEquals(WorkInfo.State.SUCCEEDED, register())
            assertTrue(PlayServicesStandIn.geofences().isEmpty())
        }
        // No run reached the point of storing a centre.
        assertNull(centre())
    }

    @Test
    fun removalRemovesTheGeofenceThenClearsTheStoredTripsButKeepsThemOnFailure() {
        deviceAt(48.85)
        register()
        // One ended trip is stored so that removal's effect on stored trips can be seen.
        offMain { repository.startTrip("trip", 1, ForegroundServiceTask.Geofence); repository.endTrip("trip", 2) }
        // Every Play services call fails with this exception until failWith(null) clears it.
        PlayServicesStandIn.failWith(IllegalStateException("Play services failing"))
        GeofenceBroadcastReceiver.removeGeofence(context, repository, DelegateGeofenceHelper(context))
        SdkDevice.settle()
        // The failed removal leaves the stored trip in place, so trips are cleared only after the
        // geofence is gone.
        assertEquals(listOf("trip"), offMain { repository.getTripIds() })

        PlayServicesStandIn.failWith(null)
        GeofenceBroadcastReceiver.removeGeofence(context, repository, DelegateGeofenceHelper(context))
        SdkDevice.settle()
        assertTrue(PlayServicesStandIn.geofences().isEmpty())
        assertEquals(emptyList<String>(), offMain { repository.getTripIds() })
    }

    /** The intent Play services sends for [transition] of [fence]. */
    private fun geofencingEvent(transition: Int, fence: Geofence) = Intent()
        .putExtra("com.google.android.location.intent.extra.transition", transition)
        .putExtra("com.google.android.location.intent.extra.geofence_list",
            arrayListOf(SafeParcelableSerializer.serializeToBytes(fence as SafeParcelable)))
        .putExtra("com.google.android.location.intent.extra.triggering_location", Location(GPS_PROVIDER))

    private fun deliver(intent: Intent): List<String?> {
        // Sends the event through the receiver's own pending intent, which needs no prior
        // registration.
        GeofenceBroadcastReceiver.getGeofencePendingIntent(context).send(context, 0, intent)
        SdkDevice.settle()
        return startedTriggers()
    }

    @Test
    fun exitingTheRegisteredGeofenceStartsTheServiceWithTriggerGeofence() {
        deviceAt(48.85)
        register()
        // Uses the one pending intent and the one geofence that the registration handed to Play
        // services.
        val (pendingIntent, fences) = PlayServicesStandIn.geofences().entries.single()
        pendingIntent.send(context, 0, geofencingEvent(Geofence.GEOFENCE_TRANSITION_EXIT, fences.single()))
        SdkDevice.settle()
        assertEquals(listOf("Geofence"), startedTriggers())
    }

    @Test
    fun onlyAnExitOfTheSdkGeofenceOrAProximityExitStartsTheService() {
        // A never-expiring 100 m exit geofence whose request id is the only thing the cases vary.
        fun fence(id: String) = Geofence.Builder().setRequestId(id).setCircularRegion(48.85, 2.35, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        val sdkId = "com.melterix/melterix_motion/geofence"
        // A geofence whose request id is not the SDK's starts nothing.
        assertEquals(emptyList<String>(), deliver(geofencingEvent(Geofence.GEOFENCE_TRANSITION_EXIT, fence("other"))))
        // An enter of the SDK's own geofence starts nothing either.
        assertEquals(emptyList<String>(), deliver(geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, fence(sdkId))))
        // An event carrying a geofencing error code starts nothing.
        assertEquals(emptyList<String>(), deliver(Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)))
        // The proximity-alert extra that LocationManager uses, set to false for an exit, starts
        // the service with the Geofence trigger.
        assertEquals(listOf("Geofence"), deliver(Intent().putExtra("entering", false)))
    }

    /**
     * Stores a location at [latitude] as the last location, which the trip starter reads as the
     * centre.
     */
    private fun storeCentre(latitude: Double) =
        offMain { repository.saveLocation(LocationRecording(Location(GPS_PROVIDER).apply { this.latitude = latitude; longitude = 2.35 }, 1)) }

    private fun startTrips(locationFetchTimeout: Long? = null): WorkInfo.State {
        // Queues the one-time starter under its unique name and follows that name to the end.
        TripScheduler(context, workManager).scheduleOneTimeTripStarter(locationFetchTimeout)
        return finish(unique(oneTimeStarter))
    }

    @Test
    fun aCurrentLocationAwayFromTheCentreStartsTheServiceWithTriggerTripStarterTask() {
        storeCentre(48.85)
        // A current location 0.001° of latitude north of the centre, about 111 m away, makes the
        // starter start the service.
        deviceAt(48.851)
        assertEquals(WorkInfo.State.SUCCEEDED, startTrips())
        assertEquals(listOf("TripStarterTask"), startedTriggers())
    }

    @Test
    fun nearTheCentreNoTripStartsAndWithoutACentreGeofenceRegistrationIsQueued() {
        storeCentre(48.85)
        // 0.0008° of latitude, about 89 m, starts no trip, so the starter's distance limit lies
        // between 89 and 111 m. With a centre stored, no registration is queued either.
        deviceAt(48.8508)
        startTrips()
        assertEquals(emptyList<String>(), startedTriggers())
        assertTrue(unique(registration)().isEmpty())

        // Without a stored centre, the starter queues a geofence registration instead of starting
        // anything.
        offMain { repository.clearLastLocation() }
        startTrips()
        assertEquals(emptyList<String>(), startedTriggers())
        assertEquals(1, unique(registration)().size)
    }

    @Test
    fun aPeriodicRunWithoutALocationInTimeQueuesTheOneTimeStarter() {
        // No device location is set in this test, so the worker's location fetch finds none.
        storeCentre(48.85)
        // Runs TripStarterTask once with a location timeout in its input, as periodicRun.
        val periodicRun = OneTimeWorkRequestBuilder<TripStarterTask>().setInputData(workDataOf("locationFetchTimeout" to 300L)).build()
        workManager.enqueue(periodicRun)
        assertEquals(WorkInfo.State.SUCCEEDED, finish({ listOf(workManager.getWorkInfoById(periodicRun.id).get()) }))
        // Without a location in time, the worker hands over to the one-time starter rather than
        // starting the service.
        assertEquals(1, unique(oneTimeStarter)().size)
        assertEquals(emptyList<String>(), startedTriggers())
    }
}
