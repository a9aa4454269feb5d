/*
 * Tests the SDK's trip triggers on the device SdkDevice prepares. The activity-recognition
 * receiver registers enter transitions and starts the foreground service on a wanted enter. The
 * network-changed trigger compares the stored Wi-Fi state with the device's and starts the service
 * on leaving Wi-Fi. The periodic publisher uploads completed trips and deletes them. Play services
 * events are sent through the pending intents PlayServicesStandIn holds, and each service start is
 * read back as its trigger extra.
 */
package core

import activities.ActivityType
import android.Manifest
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import core.SdkDevice.context
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import fr.melterix.melterix_motion.sdk.triggers.activity_recognition.ActivityRecognitionBroadcastReceiver
import fr.melterix.melterix_motion.sdk.triggers.network_changed.NetworkChangedWorker
import fr.melterix.melterix_motion.sdk.triggers.network_changed.WifiTriggerScheduler
import fr.melterix.melterix_motion.sdk.trips.tasks.TripPublisherTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import playservices.PlayServicesStandIn
import app.scheduling.TripScheduler
import storage.ConfigPreferences
import java.util.concurrent.TimeUnit

/** The activity-recognition trigger, the network trigger and the periodic trip publisher worker. */
@RunWith(RobolectricTestRunner::class)
class TriggersTest {
    /**
     * Fetched again on every use, since SdkDevice.setUp initializes a new WorkManager for each
     * test.
     */
    private val workManager get() = WorkManager.getInstance(context)

    @Before
    fun setUp() = SdkDevice.setUp(DetectedActivity.STILL)

    @After
    fun tearDown() = SdkDevice.tearDown()

    /** The trigger of the latest service start since the last call, null if none. */
    private fun startedTrigger(): String? {
        // Settling first lets the start that the event caused be sent before the intents are read.
        SdkDevice.settle()
        // Only the latest start counts, and reading drains the queue, so earlier starts are not
        // seen by the next call.
        return SdkDevice.serviceIntents().lastOrNull()?.getStringExtra("melterix_motion_sdk_start_trigger_key")
    }

    /** Play services reports a transition [minutesAgo] through the registered pending intent. */
    private fun sendTransition(activity: Int, transition: Int, minutesAgo: Long = 0): String? {
        // The event time is in elapsed-realtime nanoseconds, pushed back [minutesAgo] minutes.
        val event = ActivityTransitionEvent(activity, transition, SystemClock.elapsedRealtimeNanos() - TimeUnit.MINUTES.toNanos(minutesAgo))
        val intent = Intent().also {
            // The result travels as its SafeParcelable serialization under the transition-result
            // extra key.
            SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(event)), it, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        }
        // single() requires exactly one registered transition pending intent.
        PlayServicesStandIn.transitions().keys.single().send(context, 0, intent)
        return startedTrigger()
    }

    /**
     * Stores a location dated [minutesAgo] minutes back as the last location.
     */
    private fun storeLocation(minutesAgo: Long) = offMain {
        val date = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutesAgo)
        TripRepository(context).saveLocation(LocationRecording(48.85, 2.35, 5f, null, null, null, date))
    }

    @Test
    fun activityTriggerRegistersEnterTransitionsAndAnEnterStartsTheService() {
        var registered = false
        ActivityRecognitionBroadcastReceiver.registerTrigger(context, onSuccess = { registered = true })
        SdkDevice.settle()
        // registerTrigger answers asynchronously, so its success is seen only after settling.
        assertTrue(registered)
        val request = PlayServicesStandIn.transitions().values.single()
        val wanted = listOf(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.RUNNING)
        // Only enter transitions of vehicle, bicycle and running are requested, in that order.
        assertEquals(ActivityTransitionRequest(wanted.map { ActivityTransition.Builder().setActivityType(it).setActivityTransition(ACTIVITY_TRANSITION_ENTER).build() }), request)

        assertEquals("ActivityRecognition", sendTransition(DetectedActivity.IN_VEHICLE, ACTIVITY_TRANSITION_ENTER))

        var removed = false
        ActivityRecognitionBroadcastReceiver.removeTrigger(context, onSuccess = { removed = true })
        SdkDevice.settle()
        // Removal reports success and leaves no transition request registered.
        assertTrue(removed)
        assertTrue(PlayServicesStandIn.transitions().isEmpty())
    }

    @Test
    fun onlyADueEnterOfAWantedActivityWithChecksPassingStartsTheService() {
        SdkDevice.setLocationEnabled(false)
        var answered = false
        // With location off, neither callback runs and nothing is registered.
        ActivityRecognitionBroadcastReceiver.registerTrigger(context, { answered = true }, { answered = true })
        SdkDevice.settle()
        assertFalse(answered)
        assertTrue(PlayServicesStandIn.transitions().isEmpty())
        SdkDevice.setLocationEnabled(true)
        ActivityRecognitionBroadcastReceiver.registerTrigger(context)
        SdkDevice.settle()

        // A location three minutes old is stored before any transition is sent.
        storeLocation(minutesAgo = 3)
        // An exit of a wanted activity starts nothing.
        assertNull(sendTransition(DetectedActivity.IN_VEHICLE, ACTIVITY_TRANSITION_EXIT))
        // Walking is not among the wanted activities.
        assertNull(sendTransition(DetectedActivity.WALKING, ACTIVITY_TRANSITION_ENTER))
        // A wanted enter dated two minutes back starts nothing, while the same kind of enter dated
        // now, just below, does.
        assertNull(sendTransition(DetectedActivity.ON_BICYCLE, ACTIVITY_TRANSITION_ENTER, minutesAgo = 2))
        assertEquals("ActivityRecognition", sendTransition(DetectedActivity.RUNNING, ACTIVITY_TRANSITION_ENTER))
        ConfigPreferences(context).clear()
        // With the configuration cleared, an enter that started the service a moment ago now
        // starts nothing.
        assertNull(sendTransition(DetectedActivity.RUNNING, ACTIVITY_TRANSITION_ENTER))
    }

    private fun setWifi(connected: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Wi-Fi or cellular transport, always validated, set on the active network.
        shadowOf(capabilities).addTransportType(if (connected) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Idles the main thread, where WorkManager starts its workers, until [done]. */
    private fun await(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s of wall-clock time, failing with "work not run" after
        // that.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "work not run" }
            Thread.sleep(20)
        }
    }

    /** WorkManager runs [request] and answers its final state. */
    private fun run(request: OneTimeWorkRequest): WorkInfo.State {
        workManager.enqueue(request)
        await { workManager.getWorkInfoById(request.id).get().state.isFinished }
        // Read again after the wait, so the returned state is the finished one.
        return workManager.getWorkInfoById(request.id).get().state
    }

    @Test
    fun networkTriggerQueuesItsWorkerOnceAndLeavingWifiStartsTheService() {
        val scheduler = WifiTriggerScheduler(context, workManager)
        setWifi(true)
        // Scheduling while on Wi-Fi stores the Wi-Fi state as true and registers a network
        // callback pending intent.
        scheduler.scheduleTask()
        val network = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        await { network.networkCallbackPendingIntents.isNotEmpty() }
        assertEquals(true, ConfigPreferences(context).readWifiState())
        // A second scheduleTask keeps the queued work: its generation stays 0, which an update of
        // the work would raise.
        scheduler.scheduleTask()
        val work = workManager.getWorkInfosForUniqueWork("periodic_melterix_motion_network_changed_task").get().single()
        assertEquals(0, work.generation)
        // Between runs of the app, the device runs it through JobScheduler and WorkManager's job service.
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // The pending job runs through a service guarded by BIND_JOB_SERVICE, as JobScheduler
        // requires.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, context.packageManager.getServiceInfo(job.service, 0).permission)

        setWifi(false)
        // After leaving Wi-Fi, firing the callback pending intent starts the service with the
        // NetworkChanged trigger.
        network.networkCallbackPendingIntents.single().send()
        assertEquals("NetworkChanged", startedTrigger())

        scheduler.removeTask()
        // removeTask cancels the unique periodic work.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(work.id).get().state)
    }

    @Test
    fun networkWorkerComparesTheStoredWifiStateWithTheDevices() {
        fun runWorker(wifi: Boolean): String? {
            setWifi(wifi)
            assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequest.from(NetworkChangedWorker::class.java)))
            return startedTrigger()
        }
        val callbacks = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The first run, off Wi-Fi, stores false, registers no callback and starts nothing.
        assertNull(runWorker(false))
        assertEquals(false, ConfigPreferences(context).readWifiState())
        assertTrue(callbacks.networkCallbackPendingIntents.isEmpty())
        // Joining Wi-Fi stores true and registers one callback, but starts nothing.
        assertNull(runWorker(true))
        assertEquals(1, callbacks.networkCallbackPendingIntents.size)
        // Stored true against a device off Wi-Fi starts the service. That run stores false, so the
        // next run off Wi-Fi starts nothing.
        assertEquals("NetworkChanged", runWorker(false))
        assertNull(runWorker(false))
        runWorker(true)
        // Back on Wi-Fi and then with location off, leaving Wi-Fi starts nothing.
        SdkDevice.setLocationEnabled(false)
        assertNull(runWorker(false))
    }

    private fun storeTrips() = offMain {
        val repository = TripRepository(context)
        // "done" runs from 100 to 200 with one vehicle sub-trip from 110 to 150, while "open" and
        // its sub-trip are never ended.
        repository.startTrip("done", 100, null)
        repository.endSubTrip("done", repository.startSubTrip("done", 110, ActivityType.IN_VEHICLE), 150)
        repository.endTrip("done", 200)
        Thread.sleep(5) // sub-trip ids are the clock's milliseconds
        repository.startTrip("open", 300, null)
        repository.startSubTrip("open", 310, ActivityType.ON_FOOT)
        repository
    }

    @Test
    fun periodicPublisherUploadsAndDeletesTheCompletedTrips() {
        val repository = storeTrips()
        setWifi(true)
        val scheduler = TripScheduler(context, workManager)
        scheduler.schedulePeriodicTripPublisher()
        assertTrue(scheduler.isTripPublisherScheduled())
        // Uploaded, then deleted.
        await { offMain { repository.exportTrip("done") } == null }
        // Only the completed trip reaches the backend, identified by its tripId field, and the
        // open one stays stored.
        assertEquals(listOf("done"), SdkDevice.backend.trips.map { it["tripId"].asString })
        assertNotNull(offMain { repository.exportTrip("open") })
    }

    @Test
    fun publisherWithoutConfigurationUploadsNothingAndSucceeds() {
        val repository = storeTrips()
        ConfigPreferences(context).clear()
        // Without a configuration, the publisher still succeeds, uploads nothing and keeps the
        // completed trip.
        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequest.from(TripPublisherTask::class.java)))
        assertTrue(SdkDevice.backend.trips.isEmpty())
        assertNotNull(offMain { repository.exportTrip("done") })
    }
}
