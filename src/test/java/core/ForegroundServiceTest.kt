/*
 * Drives the trip foreground service through Robolectric service controllers and the intents its
 * companion sends, on the in-vehicle device SdkDevice prepares. The SDK instance the service holds
 * is read from its private `sdkRef` by reflection, and trip state is read from TripRepository off
 * the main thread. The tests cover a start and a repeated start, the stop action, and starts
 * refused for lack of location or configuration.
 */
package core

import android.app.Notification
import android.app.NotificationManager
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import com.google.android.gms.awareness.AwarenessDevice
import com.google.android.gms.location.DetectedActivity
import core.SdkDevice.context
import core.SdkDevice.field
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import java.util.concurrent.atomic.AtomicReference

/** The foreground service as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    @Before
    fun setUp() = SdkDevice.setUp(DetectedActivity.IN_VEHICLE)

    @After
    fun tearDown() = SdkDevice.tearDown()

    /**
     * Reads the service's private AtomicReference; it answers null after destroy or after a
     * refused start.
     */
    private fun MelterixMotionForegroundService.sdk() = field<AtomicReference<MotionSdk?>>("sdkRef").get()

    private fun tripInProgress() = offMain { TripRepository(context).getInProgressTrip() }

    /**
     * The stop request that scheduleStopTrip sends is read back as the latest service intent, and
     * the call's own result is discarded.
     */
    private fun stopTripIntent() = MelterixMotionForegroundService.scheduleStopTrip(context).let { SdkDevice.serviceIntent() }

    @Test
    fun startBuildsTheSdkOnceAndPostsTheNotificationWithItsStopAction() {
        val controller = SdkDevice.startService(SdkDevice.startIntent(ForegroundServiceTask.Geofence))
        val service = controller.get()
        val sdk = service.sdk()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Recording your trip", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("Stop trip", notification.actions.single().title)
        // The running SDK holds five Awareness fences, and destroy removes all of them.
        assertEquals(5, AwarenessDevice.getFenceKeys().size)
        assertNotNull(tripInProgress())

        // A second start command, with startId 2, must reuse the SDK built by the first and leave
        // the service running.
        controller.startCommand(0, 2)
        assertSame(sdk, service.sdk())
        assertFalse(shadowOf(service).isStoppedBySelf)

        controller.destroy()
        assertNull(service.sdk())
        assertEquals(0, AwarenessDevice.getFenceKeys().size)
    }

    @Test
    fun stopTripStopsTheRunningTripAndRightAfterAFreshStartWaitsAMinute() {
        val running = SdkDevice.startService(SdkDevice.startIntent(ForegroundServiceTask.Moover))
        assertNotNull(tripInProgress())
        // The stop intent reaches the running service as a new start command, and the trip ends
        // once the queued work settles.
        running.withIntent(stopTripIntent()).startCommand(0, 2)
        SdkDevice.settle()
        assertNull(tripInProgress())
        // The service also has itself stopped, which the shadow context records as a stopped
        // service.
        assertEquals(MelterixMotionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        running.destroy()

        // A stop request that starts a fresh service still builds the SDK and opens a trip. That
        // trip ends only after one minute of main-looper time.
        val fresh = SdkDevice.startService(stopTripIntent())
        assertNotNull(fresh.get().sdk())
        assertNotNull(tripInProgress())
        SdkDevice.pass(1)
        assertNull(tripInProgress())
    }

    @Test
    fun withoutLocationOrConfigurationTheServiceStopsItself() {
        // With location off, the start is refused: the service stops itself without an SDK and
        // posts, under its notification id, a prompt to turn location on.
        SdkDevice.setLocationEnabled(false)
        val noLocation = SdkDevice.startService(SdkDevice.startIntent(ForegroundServiceTask.Geofence)).get()
        assertTrue(shadowOf(noLocation).isStoppedBySelf)
        assertNull(noLocation.sdk())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(MelterixMotionForegroundService.notificationId)
        assertEquals(
            "Location is off: turn it on to record your trips",
            notification.extras.getCharSequence(Notification.EXTRA_TEXT)
        )

        SdkDevice.setLocationEnabled(true)
        // With location back on, a cleared configuration alone is enough to refuse the start.
        ConfigPreferences(context).clear()
        val noConfiguration = SdkDevice.startService(SdkDevice.startIntent(ForegroundServiceTask.Geofence)).get()
        assertTrue(shadowOf(noConfiguration).isStoppedBySelf)
        assertNull(noConfiguration.sdk())
    }
}
