/*
 * Contract for geofencing around a location and for fetching the current position. Results come
 * back through callbacks rather than return values, except in getCurrentLocation, which also
 * returns a CancellableTask.
 */
package fr.melterix.melterix_motion.sdk.geofence

import android.app.PendingIntent
import android.location.Location
import app.scheduling.CancellableTask

/**
 * Location-based callbacks for geofencing; each operation reports through onSuccess or onFailure.
 */
interface GeofenceService {
    fun addGeofence(
        location: Location,
        radiusInMeters: Float,
        pendingIntent: PendingIntent,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
    )

    /**
     * Takes only the PendingIntent, so the geofences to remove are found by that intent, not by
     * location or radius.
     */
    fun removeGeofence(
        pendingIntent: PendingIntent,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
    )

    /**
     * retryCount is the number of attempts already made; an omitted cancellableTask is replaced by
     * null, so the helper creates its own.
     */
    fun getCurrentLocation(
        retryCount: Int,
        cancellableTask: CancellableTask? = null,
        callback: (Location?) -> Unit,
    ): CancellableTask
}
