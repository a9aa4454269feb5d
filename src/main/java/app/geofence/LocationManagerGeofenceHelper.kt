/*
 * Reads device positions straight from the platform LocationManager, without Play services.
 * getCurrentLocation asks the first enabled provider for one new fix and returns a CancellableTask
 * whose cancellation signal can abort that request. getLocation answers at once with the newest
 * cached fix. Failures are logged through DeviceLogger and passed to the callback as null rather
 * than thrown.
 */
package app.geofence

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import app.scheduling.CancellableTask
import logging.DeviceLogger
import java.util.concurrent.ScheduledExecutorService

/**
 * Location lookups through Android's own LocationManager: the fallback DelegateGeofenceHelper uses
 * when Play services gives no usable fix. Callbacks run on the given executor.
 */
class LocationManagerGeofenceHelper(
        private val context: Context,
        private val locationManager: LocationManager,
        private val executor: ScheduledExecutorService,
) {

    /**
     * Calls with a throwable go to logError and all others to logInfo, both tagged with the class
     * name.
     */
    private fun log(message: String, exception: Throwable? = null) {
        if (exception == null) {
            DeviceLogger.logInfo(context, "[LocationManagerGeofenceHelper] $message")
        } else {
            DeviceLogger.logError(context, "[LocationManagerGeofenceHelper] $message", exception)
        }
    }

    /**
     * One fresh fix from the first enabled provider, GPS before network. onLocationReceived gets
     * null when no provider is enabled, the request fails, or the platform's own timeout passes.
     * The task's cancellation signal cancels the request; a task without one is given one.
     */
    fun getCurrentLocation(
            retryCount: Int,
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ): CancellableTask {
        log("Fetching current location (retry count: $retryCount)")
        // A caller's task is reused, so a retry keeps the same handle; otherwise a new one is
        // built on the same executor.
        val task = cancellableTask ?: CancellableTask(context, CancellationSignal(), null, executor)
        // A reused task may hold no signal; updateTokens stores the new one there, so cancelling
        // the task reaches this request.
        val signal = task.getCancellationSignal()
                ?: CancellationSignal().also { task.updateTokens(it, null) }
        // GPS wins when both are enabled; with only network enabled, the fix comes from network.
        val provider = PROVIDERS.firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            log("No location provider enabled")
            onLocationReceived(null)
            return task
        }
        // Exceptions thrown while making the request, such as a SecurityException without location
        // permission, become a logged null instead of reaching the caller.
        runCatching {
            LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, executor) {
                onLocationReceived(it)
            }
        }.onFailure {
            log("Could not request the current location", it)
            onLocationReceived(null)
        }
        // Every path returns the same task, so the caller can always cancel it or pass it back for
        // a retry.
        return task
    }

    /**
     * The latest last known fix of the enabled providers, or null when they have none.
     */
    fun getLocation(
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ) {
        // Each enabled provider's cached fix is read and the one with the largest time wins, for
        // example network at 2000 over GPS at 1000. Nothing is requested, so the fix may be old.
        val location = runCatching {
            locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
        }.onFailure { log("Could not read the last known location", it) }.getOrNull()
        onLocationReceived(location)
    }

    private companion object {
        /**
         * Order matters: getCurrentLocation takes the first enabled entry.
         */
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
