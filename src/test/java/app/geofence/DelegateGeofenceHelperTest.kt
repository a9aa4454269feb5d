/*
 * Tests DelegateGeofenceHelper under Robolectric, with Play services behaviour set per test and
 * the shadowed LocationManager holding the last known fixes that deviceFix sets. The helper
 * retries and waits in fake time, so every answer is collected in a CompletableFuture. await
 * advances the main looper one second per step until the future completes, which also lets the
 * tests measure how long the helper waited.
 */
package app.geofence

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.Geofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playservices.PlayServicesStandIn
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class DelegateGeofenceHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val helper = DelegateGeofenceHelper(context)

    /**
     * Besides building the fix, stores it as the provider's last known location; time is set
     * ageMillis before now while elapsedRealtimeNanos stays current.
     */
    private fun deviceFix(provider: String, latitude: Double, accuracy: Float, ageMillis: Long = 0) =
        Location(provider).apply {
            this.latitude = latitude
            longitude = 2.35
            this.accuracy = accuracy
            time = System.currentTimeMillis() - ageMillis
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(locationManager).setLastKnownLocation(provider, this)
        }

    /** Idles the main looper a second of fake time at a time until the future is done. */
    private fun <T> CompletableFuture<T>.await(seconds: Int = 600): T {
        // Each step advances the fake clock one second, so seconds bounds the fake time allowed;
        // the short real sleep lets work on other threads progress between steps.
        repeat(seconds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
            if (isDone) return get()
        }
        throw AssertionError("no answer")
    }

    private fun currentLocation(seconds: Int = 600) = CompletableFuture<Location?>()
        .also { future -> helper.getCurrentLocation(0) { future.complete(it) } }.await(seconds)

    @Test
    fun answersTheDeviceLocationThroughPlayServices() {
        // A 10 m fix is accurate enough that the first answer stands, which the one-second limit
        // below proves.
        deviceFix(LocationManager.GPS_PROVIDER, 48.85, 10f)

        // At once: no retry and no fallback.
        assertEquals(48.85, currentLocation(seconds = 1)!!.latitude, 0.0)
    }

    @Test
    fun coarseOrFailingPlayServicesFallsBackToLocationManager() {
        // Play services answers with the newest fix (network, 500 m): too coarse, so GPS is asked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        deviceFix(LocationManager.GPS_PROVIDER, 48.85, 150f, ageMillis = 1000)
        deviceFix(LocationManager.NETWORK_PROVIDER, 45.0, 500f)
        assertEquals(48.85, currentLocation()!!.latitude, 0.0)

        // Failing Play services: after its retries (30 s: the GPS fix is stale by then), the
        // LocationManager has no fresh fix and its latest known one answers.
        PlayServicesStandIn.failWith(IllegalStateException("Play services failing"))
        assertEquals(45.0, currentLocation()!!.latitude, 0.0)
    }

    @Test
    fun noLocationAnywhereGivesNullAfterTheRetries() {
        // Both clock reads use fake time, so the helper's waits are measured without real delay.
        val start = SystemClock.elapsedRealtime()
        assertNull(currentLocation())
        // Two Play services retries 15 s apart, then the LocationManager's 30 s wait.
        assertTrue(SystemClock.elapsedRealtime() - start >= 60_000)
    }

    /**
     * One broadcast intent identifies the geofence both when it is added and when it is removed.
     */
    private val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, Intent("geofence"), PendingIntent.FLAG_IMMUTABLE)

    /**
     * Both helpers complete the future with null on success and with the exception on failure, so
     * a null result means success.
     */
    private fun CompletableFuture<Exception?>.addGeofence() = also { future ->
        helper.addGeofence(deviceFix(LocationManager.GPS_PROVIDER, 48.85, 10f), 100f, pendingIntent, { future.complete(null) }, { future.complete(it) })
    }

    private fun CompletableFuture<Exception?>.removeGeofence() = also { future ->
        helper.removeGeofence(pendingIntent, { future.complete(null) }, { future.complete(it) })
    }

    @Test
    fun addAndRemoveGeofenceReachPlayServices() {
        assertNull(CompletableFuture<Exception?>().addGeofence().await())
        // The geofence is looked up by the pending intent it was added with; exactly one is
        // expected, with the 100 m radius and exit-only transitions that addGeofence received.
        val geofence = PlayServicesStandIn.geofences()[pendingIntent]!!.single()
        assertEquals(100f, geofence.radius)
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, geofence.transitionTypes)

        assertNull(CompletableFuture<Exception?>().removeGeofence().await())
        assertTrue(PlayServicesStandIn.geofences().isEmpty())
    }

    @Test
    fun failedGeofenceCallsCallBackTheFailure() {
        // With location turned off, adding fails; removal then fails with the injected exception,
        // which reaches the callback unchanged.
        shadowOf(locationManager).setLocationEnabled(false)
        assertTrue(CompletableFuture<Exception?>().addGeofence().await() != null)

        val failure = IllegalStateException("Play services failing")
        PlayServicesStandIn.failWith(failure)
        assertEquals(failure, CompletableFuture<Exception?>().removeGeofence().await())
    }
}
