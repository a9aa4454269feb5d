/*
 * Fetches a one-off location and manages geofences through two helpers that share one scheduler.
 * Geofence add and remove go straight to the fused-location helper. A location fetch runs as a
 * chain. It starts with the fused helper's high-accuracy request, which does its own retries. If
 * that result is missing, has no accuracy or is coarser than 100 m, the LocationManager helper is
 * tried next. If that also yields null, getFallbackLocation runs. One CancellableTask object is
 * passed through every stage, and the caller's callback ends with a location or null.
 */
package app.geofence

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.os.CancellationSignal
import app.scheduling.CancellableTask
import app.scheduling.TaskSchedulers
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import fr.melterix.melterix_motion.sdk.geofence.GeofenceService
import logging.DeviceLogger

/**
 * Aggregator of every way we would normally update Moover's location.
 * This class will first try with Android's location services.
 * If it fails for some reason, it will then fallback on a LocationManager based implementation
 * of location services.
 */
class DelegateGeofenceHelper(private val context: Context) : GeofenceService {

    /**
     * Handed to both helpers and to each CancellableTask built here, so every task in a fetch
     * chain is built with the same scheduler.
     */
    private val executor = TaskSchedulers.scheduler

    val locationServicesHelper =
            LocationServicesGeofenceHelper(
                    context,
                    LocationServices.getGeofencingClient(context),
                    LocationServices.getFusedLocationProviderClient(context),
                    executor,
            )

    /**
     * The cast assumes the location service is present; a null result would throw here, while this
     * object is being constructed.
     */
    val fallbackHelper: LocationManagerGeofenceHelper =
            LocationManagerGeofenceHelper(
                    context,
                    ContextCompat.getSystemService(context, LocationManager::class.java) as LocationManager,
                    executor,
            )

    /**
     * Messages without an exception go to the info log; with one, to the error log with the
     * exception attached.
     */
    private fun log(message: String, exception: Throwable? = null) {
        if (exception == null) {
            DeviceLogger.instance.logInfo(context, "[DelegateGeofenceHelper] $message")
        } else {
            DeviceLogger.instance.logError(
                    context,
                    "[DelegateGeofenceHelper] $message",
                    exception,
            )
        }
    }

    /**
     * Null locations are skipped without logging; otherwise the accuracy radius in metres, or its
     * absence, is logged.
     */
    private fun logAccuracy(location: Location?) {
        location ?: return
        val message =
                if (location.hasAccuracy()) {
                    "Accuracy found: ${location.accuracy}m"
                } else {
                    "No accuracy data"
                }
        log(message)
    }

    override fun removeGeofence(
            geofencePendingIntent: PendingIntent,
            onSuccess: () -> Unit,
            onFailed: (Exception) -> Unit,
    ) {
        locationServicesHelper.removeGeofence(geofencePendingIntent, onSuccess, onFailed)
    }

    override fun addGeofence(
            location: Location,
            radius: Float,
            geofencePendingIntent: PendingIntent,
            onSuccess: () -> Unit,
            onFailed: (Exception) -> Unit,
    ) {
        locationServicesHelper.addGeofence(location, radius, geofencePendingIntent, onSuccess, onFailed)
    }

    override fun getCurrentLocation(
            retryCount: Int,
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ): CancellableTask {
        // A task passed in by the caller is reused, so every stage below shares it; only when none
        // is given is a new one built with fresh cancellation objects.
        val task =
                cancellableTask
                        ?: CancellableTask(
                                context,
                                CancellationSignal(),
                                CancellationTokenSource(),
                                executor,
                        )
        return locationServicesHelper.getCurrentLocation(retryCount, task) { location ->
            logAccuracy(location)
            // Only a fix with accuracy of at most 100 m is accepted: a 100 m fix passes, while a
            // 150 m fix, a fix without accuracy, or null falls through to the LocationManager
            // helper with the same retry count and task.
            if (location == null ||
                            !location.hasAccuracy() ||
                            location.accuracy > 100f
            ) {
                fallbackHelper.getCurrentLocation(retryCount, task) { fallbackLocation ->
                    if (fallbackLocation == null) {
                        // Both current-location paths gave nothing, so the last-resort chain runs,
                        // and its result, possibly null, goes to the caller.
                        getFallbackLocation(task, onLocationReceived)
                    } else {
                        logAccuracy(fallbackLocation)
                        onLocationReceived(fallbackLocation)
                    }
                }
            } else {
                onLocationReceived(location)
            }
        }
    }

    /**
     * Returns the task at once; the result arrives later through the callback. LocationManager's
     * getLocation is tried first, and the fused helper's fallback request runs only when that
     * yields null.
     */
    fun getFallbackLocation(
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ): CancellableTask {
        val task =
                cancellableTask
                        ?: CancellableTask(
                                context,
                                CancellationSignal(),
                                CancellationTokenSource(),
                                executor,
                        )
        fallbackHelper.getLocation(task) { location ->
            if (location == null) {
                locationServicesHelper.getFallbackLocation(task) { fallbackLocation ->
                    if (fallbackLocation == null) {
                        // Both sources failed, so this is logged as an error, yet the callback
                        // below still runs with null.
                        log(
                                "Could not fetch Moover's current location.",
                                Exception("FETCH_LOCATION_FAILURE"),
                        )
                    }
                    logAccuracy(fallbackLocation)
                    onLocationReceived(fallbackLocation)
                }
            } else {
                logAccuracy(location)
                onLocationReceived(location)
            }
        }
        return task
    }
}
