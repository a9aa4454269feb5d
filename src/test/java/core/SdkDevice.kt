/*
 * Prepares and tears down the device each core test runs on, and gives the tests ways to drive it.
 * setUp must run before each test and tearDown after it. Together they publish a fresh
 * TripBackendServer's URL as a system property, rebind WorkManager to the current application,
 * grant permissions, turn location on, save a configuration and clear Awareness fences. The other
 * helpers read the intents sent to the foreground service, start it through a Robolectric
 * controller, and run queued main-thread and scheduler work until it settles.
 */
package core

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BODY_SENSORS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.firebase.FirebaseTokenProvider
import app.scheduling.TaskSchedulers
import backend.TripBackendServer
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.awareness.AwarenessDevice
import com.google.android.gms.awareness.fence.FenceUpdateRequest
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The device a run sets up as a user and Android would: permissions, location on, a saved configuration. */
object SdkDevice {
    /**
     * Read again on every access, since each Robolectric test runs with a new Application.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** The trip backend replacement the publisher is pointed at. */
    lateinit var backend: TripBackendServer

    fun setUp(activity: Int) {
        // Android binds the trip database's invalidation service when both processes open it; bound first, as an
        // earlier test's worker may still open the database.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, MultiInstanceInvalidationService::class.java), MultiInstanceInvalidationService().onBind(Intent())
        )
        // Blocks until FirebaseTokenProvider answers a bearer token, and the backend server is
        // built with it; the `!!` fails setup on a null token.
        val token = runBlocking { FirebaseTokenProvider.fetchBearerToken(context).await() }!!
        backend = TripBackendServer(token)
        // start answers the server's URL, which stays set as a system property until tearDown
        // clears it.
        System.setProperty("melterix.backend.url", backend.start())
        // WorkManager's singleton outlives an earlier test's application: its work is cancelled and it is bound to
        // this one, so workers read this test's preferences and database.
        if (WorkManager.isInitialized()) {
            WorkManager.getInstance(context).cancelAllWork().result.get()
            // Clearing the delegate and the default instance lets initialize below run again,
            // since WorkManager throws when initialized twice.
            WorkManagerImpl.setDelegate(null)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        }
        // Naming the package as the default process makes this process WorkManager's default one.
        WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).build())
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION, BODY_SENSORS, POST_NOTIFICATIONS)
        setLocationEnabled(true)
        ConfigPreferences(context).save(SdkConfiguration("key", ApiEnvironment.dev))
        // Fences an earlier test left behind are removed, as its device would have done.
        val removal = FenceUpdateRequest.Builder()
        // Every fence key that Awareness still reports goes into one removal request.
        AwarenessDevice.getFenceKeys().forEach { removal.removeFence(it) }
        Awareness.getFenceClient(context).updateFences(removal.build())
        // The activity Awareness reports for this test, such as in-vehicle or still.
        AwarenessDevice.setDetectedActivity(activity)
    }

    /**
     * Must follow every setUp, since the next setUp starts a new backend and relies on no queued
     * work being left.
     */
    fun tearDown() {
        backend.shutdown()
        System.clearProperty("melterix.backend.url")
        // Work this test queued (a geofence registration after a trip, say) is cancelled now: a worker that
        // WorkManager built after the test would open the trip database, and bind its invalidation service, in the
        // next test's device before that test could register the binding.
        WorkManager.getInstance(context).cancelAllWork().result.get()
    }

    fun setLocationEnabled(enabled: Boolean) {
        val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
        // Both the global switch and the GPS provider follow [enabled], so checks of either see
        // the same state.
        locationManager.setLocationEnabled(enabled)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
    }

    /** The intent the companion sends to start the service with [trigger]. */
    fun startIntent(trigger: ForegroundServiceTask): Intent {
        // Robolectric records the start instead of running the service, so the intent is read back
        // from the context.
        MelterixMotionForegroundService.scheduleStart(context, trigger)
        return serviceIntent()
    }

    /** The intents sent to the service since the last look (the database's service bindings are recorded beside them). */
    fun serviceIntents(): List<Intent> = generateSequence { shadowOf(context).nextStartedService }
        .filter { it.component?.className == MelterixMotionForegroundService::class.java.name }.toList()

    /** The latest intent sent to the service. */
    fun serviceIntent(): Intent = serviceIntents().last()

    /**
     * Sends the first start command with startId 1, then settles so the service's startup work
     * ends before the caller inspects it.
     */
    fun startService(intent: Intent): ServiceController<MelterixMotionForegroundService> =
        Robolectric.buildService(MelterixMotionForegroundService::class.java, intent).create().startCommand(0, 1)
            .also { settle() }

    /** Runs what the main thread and the SDK's scheduler have queued, until both are idle. */
    fun settle() {
        // Four rounds let work hop between the main thread and the scheduler several times. Each
        // round runs the main looper, then waits up to 10 s for a marker callback posted to the
        // scheduler to run.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idle()
            val done = CountDownLatch(1)
            TaskSchedulers.locationScheduler.postCallback({ done.countDown() }, null)
            check(done.await(10, TimeUnit.SECONDS)) { "scheduler stuck" }
        }
        // A last idle runs what the scheduler posted back to the main thread in the final round.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [minutes] pass on the main thread's clock (the fence recorder polls every minute). */
    fun pass(minutes: Long) {
        // Advances the main looper's clock and runs what falls due, then settles the work that
        // this started.
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES)
        settle()
    }

    /**
     * getDeclaredField searches only the receiver's own class, not its superclasses, and the cast
     * is unchecked, so a wrong [T] fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
