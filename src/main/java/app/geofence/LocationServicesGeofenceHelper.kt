/*
 * Wraps the Play services geofencing and fused location clients behind GeofenceService. Geofence
 * calls become single client requests whose outcome is forwarded to the given callbacks. Both
 * location fetches arm the task's 30-second cancellation on each attempt. Cancellation, a null fix
 * or a failure all go through scheduleRetry, which either re-enters getCurrentLocation after 15
 * seconds or ends with a null result, depending on the count passed in. The fallback request
 * always passes a count above the limit, so it makes a single attempt.
 */
package app.geofence

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import app.scheduling.CancellableTask
import app.scheduling.TaskSchedulers
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import fr.melterix.melterix_motion.sdk.geofence.GeofenceService
import logging.DeviceLogger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LocationServicesGeofenceHelper(
        private val context: Context,
        private val geofencingClient: GeofencingClient,
        private val fusedLocationProviderClient: FusedLocationProviderClient,
        private val cancellableTaskCancelScheduler: ScheduledExecutorService,
) : GeofenceService {

    private fun log(message: String) {
        DeviceLogger.instance.logInfo(context, "[LocationServicesGeofenceHelper] $message")
    }

    /**
     * Removes every geofence registered with this PendingIntent, not only one particular fence.
     */
    override fun removeGeofence(
            geofencePendingIntent: PendingIntent,
            onSuccess: () -> Unit,
            onFailed: (Exception) -> Unit,
    ) {
        geofencingClient.removeGeofences(geofencePendingIntent)
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { onFailed(it) }
    }

    override fun addGeofence(
            location: Location,
            radius: Float,
            geofencePendingIntent: PendingIntent,
            onSuccess: () -> Unit,
            onFailed: (Exception) -> Unit,
    ) {
        // Builds one circular fence around the given point that never expires and fires only on
        // exit. Because the request id is fixed, each add targets the same fence, so a new add
        // replaces the previous one instead of stacking.
        val geofence =
                Geofence.Builder()
                        .setRequestId(GEOFENCE_ID)
                        .setCircularRegion(location.latitude, location.longitude, radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build()
        val request = GeofencingRequest.Builder().addGeofence(geofence).build()
        geofencingClient.addGeofences(request, geofencePendingIntent)
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { onFailed(it) }
    }

    override fun getCurrentLocation(
            retryCount: Int,
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ): CancellableTask {
        log(LOG_FETCHING_CURRENT_LOCATION)
        // Count carried into any retry. A first call with 0 yields 1, then 2, then 3, which
        // exceeds MAX_RETRY_COUNT and ends with null. Starting at 0 therefore gives three
        // attempts, 15 seconds apart.
        val nextCount = retryCount + 1
        // The same task travels through every retry; a new one is built only when none is passed.
        val task =
                cancellableTask
                        ?: CancellableTask(
                                context,
                                tokenSource = CancellationTokenSource(),
                                scheduler = cancellableTaskCancelScheduler,
                        )

        // High-accuracy request bound to the task's current token. After a cancellation the task
        // carries a fresh token source, so a retry is not bound to the spent one.
        fusedLocationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, task.getTokenSource()?.token)
                .addOnSuccessListener { location ->
                    when {
                        // A fix that arrives after the task was cancelled is discarded and counted
                        // as another attempt, not returned.
                        task.isCancelled() -> {
                            cancelLocationRequest(nextCount, onLocationReceived, task)
                        }
                        location == null -> {
                            retryLocationRequest(nextCount, onLocationReceived, task)
                        }
                        else -> {
                            log(LOG_CURRENT_LOCATION_FOUND)
                            onLocationReceived(location)
                            task.complete()
                        }
                    }
                }
                .addOnFailureListener { onCurrentLocationFailure(nextCount, onLocationReceived, task, it) }
        // Every attempt, retries included, arms a new 30-second cancellation on the task.
        task.scheduleCancel(LOCATION_REQUEST_TIMEOUT_SECONDS)
        return task
    }

    fun getFallbackLocation(
            cancellableTask: CancellableTask?,
            onLocationReceived: (Location?) -> Unit,
    ): CancellableTask {
        log(LOG_FETCHING_CURRENT_LOCATION_FALLBACK)
        val task =
                cancellableTask
                        ?: CancellableTask(
                                context,
                                tokenSource = CancellationTokenSource(),
                                scheduler = cancellableTaskCancelScheduler,
                        )
        // Cheaper one-shot request: balanced power but fine granularity, accepting a cached fix up
        // to 5 minutes old and searching for up to 2 minutes. The task's scheduled cancellation
        // below still uses the 30-second timeout.
        val request = CurrentLocationRequest.Builder()
                .setMaxUpdateAgeMillis(TimeUnit.MINUTES.toMillis(FALLBACK_LOCATION_MAX_AGE_MINUTES))
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                .setDurationMillis(TimeUnit.MINUTES.toMillis(FALLBACK_LOCATION_TIMEOUT_MINUTES))
                .build()

        fusedLocationProviderClient.getCurrentLocation(request, task.getTokenSource()?.token)
                .addOnSuccessListener { location ->
                    when {
                        // FINAL_RETRY_COUNT exceeds MAX_RETRY_COUNT, so every non-success branch
                        // here ends at once with a null result instead of retrying.
                        task.isCancelled() -> {
                            cancelLocationRequest(
                                    FINAL_RETRY_COUNT,
                                    onLocationReceived,
                                    task,
                                    isFallback = true,
                            )
                        }
                        location == null -> {
                            retryLocationRequest(FINAL_RETRY_COUNT, onLocationReceived, task)
                        }
                        else -> {
                            log(LOG_CURRENT_LOCATION_FOUND)
                            onLocationReceived(location)
                            task.complete()
                        }
                    }
                }
                .addOnFailureListener { onFallbackLocationFailure(onLocationReceived, task, it) }
        task.scheduleCancel(LOCATION_REQUEST_TIMEOUT_SECONDS)
        return task
    }

    /**
     * Runs after a cancelled attempt. A cancelled token source cannot be reused, so a fresh one is
     * installed, with null for the first token. The task returned by updateTokens is the one
     * passed on.
     */
    private fun cancelLocationRequest(
            nextCount: Int,
            onLocationReceived: (Location?) -> Unit,
            task: CancellableTask,
            isFallback: Boolean = false,
    ) {
        val logMessage =
                when (isFallback) {
                    true -> LOG_FALLBACK_LOCATION_CANCELLED
                    false -> LOG_CURRENT_LOCATION_CANCELLED
                }
        log(logMessage)
        val newSource = CancellationTokenSource()
        val updatedTask = task.updateTokens(null, newSource)
        scheduleRetry(nextCount, onLocationReceived, updatedTask)
    }

    /**
     * Single decision point for every unsuccessful attempt. Counts above MAX_RETRY_COUNT deliver
     * null and complete the task. Lower counts post getCurrentLocation on the location scheduler
     * after 15 seconds, always on the high-accuracy path, never back to the fallback request.
     */
    private fun scheduleRetry(
            nextCount: Int,
            onLocationReceived: (Location?) -> Unit,
            task: CancellableTask,
    ) {
        if (nextCount > MAX_RETRY_COUNT) {
            log(LOG_MAX_RETRY_REACHED)
            onLocationReceived(null)
            task.complete()
        } else {
            log("$LOG_CURRENT_LOCATION_FAILED_FOR_RETRY (retry count: $nextCount)")
            TaskSchedulers.locationScheduler.postCallback(
                    { getCurrentLocation(nextCount, task, onLocationReceived) },
                    LOCATION_REQUEST_RETRY_DELAY_SECONDS,
            )
        }
    }

    private fun retryLocationRequest(
            nextCount: Int,
            onLocationReceived: (Location?) -> Unit,
            task: CancellableTask,
    ) {
        scheduleRetry(nextCount, onLocationReceived, task)
    }

    /**
     * The failure is only logged and counted like a null fix; the exception never reaches the
     * caller.
     */
    private fun onCurrentLocationFailure(
            nextCount: Int,
            onLocationReceived: (Location?) -> Unit,
            task: CancellableTask,
            exception: Exception,
    ) {
        log("caught failure $exception")
        scheduleRetry(
                nextCount,
                onLocationReceived,
                task,
        )
    }

    /**
     * Uses the final count, so a failed fallback request returns null immediately.
     */
    private fun onFallbackLocationFailure(
            onLocationReceived: (Location?) -> Unit,
            task: CancellableTask,
            exception: Exception,
    ) {
        log("caught failure $exception")
        scheduleRetry(
                FINAL_RETRY_COUNT,
                onLocationReceived,
                task,
        )
    }

    private companion object {
        const val GEOFENCE_ID = "com.melterix/melterix_motion/geofence"
        const val LOG_FETCHING_CURRENT_LOCATION =
                "Fetching Moover's current location..."
        const val LOG_FETCHING_CURRENT_LOCATION_FALLBACK =
                "Fetching Moover's current location using fallback method..."
        const val LOG_CURRENT_LOCATION_FAILED_FOR_RETRY =
                "Could not fetch Moover's current location, will retry shortly"
        const val LOG_CURRENT_LOCATION_CANCELLED = "getCurrentLocation has been cancelled"
        const val LOG_FALLBACK_LOCATION_CANCELLED = "getFallbackLocation has been cancelled"
        const val LOG_MAX_RETRY_REACHED = "Max retry reached on current location request"
        const val LOG_CURRENT_LOCATION_FOUND = "Moover's current location found"
        const val FALLBACK_LOCATION_TIMEOUT_MINUTES = 2L
        const val FALLBACK_LOCATION_MAX_AGE_MINUTES = 5L
        const val LOCATION_REQUEST_TIMEOUT_SECONDS = 30L
        const val LOCATION_REQUEST_RETRY_DELAY_SECONDS = 15L
        /**
         * Passing FINAL_RETRY_COUNT, one above this, to scheduleRetry always takes the give-up
         * branch.
         */
        const val MAX_RETRY_COUNT = 2
        const val FINAL_RETRY_COUNT = MAX_RETRY_COUNT + 1
    }
}
