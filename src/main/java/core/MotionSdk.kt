/*
 * Builds the recording pipeline for one foreground-service run and exposes start, stop and
 * stopTrip. The constructor creates the trip repository, the backend publisher, a composite sensor
 * recorder over fused location and Android sensors, and a one-time geofence scheduler, and gives
 * them all to the TripRecorder. The two recorders reach each other through lambdas. tripRecorder's
 * onStopped reads activityRecorder, which is declared after it, so that callback must not run
 * before construction ends.
 */
package core

import android.content.Context
import android.os.Handler
import androidx.work.WorkManager
import app.activity.recorder.ActivityRecorder
import app.activity.recorder.CompositeActivityRecorder
import app.api.ApiEnvironment
import app.firebase.FirebaseTokenProvider
import app.geo.metrics.GeoDistanceCalculator
import app.geofence.OneTimeGeofenceScheduler
import app.backend.BackendTripPublisher
import app.scheduling.TaskRunner
import app.trip.storage.TripRepository
import sensors.AndroidSensorRecorder
import sensors.CompositeSensorRecorder
import sensors.FusedLocationRecorder
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import trip.recorder.TripRecorder

/**
 * The SDK the foreground service runs: activity detection feeds a trip recorder that saves the
 * trip, its sensor and location recordings, and publishes it once complete.
 */
class MotionSdk(
    context: Context,
    trigger: ForegroundServiceTask?,
    configPreferences: ConfigPreferences,
    apiEnv: ApiEnvironment,
    locationScheduler: TaskRunner,
) {
    /**
     * Tied to the context's main looper, so the posted stopRecording runs on the main thread
     * whatever thread TripRecorder calls onStopped from.
     */
    private val mainHandler = Handler(context.mainLooper)
    private val storage = TripRepository(context)
    /**
     * Receives the same repository instance that TripRecorder gets as storage.
     */
    private val publisher = BackendTripPublisher(context, configPreferences, storage, apiEnv, FirebaseTokenProvider)
    private val sensorRecorder = CompositeSensorRecorder(listOf(FusedLocationRecorder(context), AndroidSensorRecorder(context)))
    private val geofenceScheduler = OneTimeGeofenceScheduler(context, WorkManager.getInstance(context))

    // A completed trip stops activity detection; the recorders belong to the main thread.
    private val tripRecorder: TripRecorder = TripRecorder(
        context = context,
        tripConfig = trigger,
        storage = storage,
        publisher = publisher,
        scheduler = locationScheduler,
        sensorRecorder = sensorRecorder,
        onStopped = { mainHandler.post { activityRecorder.stopRecording() } },
        locationRecordingHelper = GeoDistanceCalculator(),
        geofenceTaskManager = geofenceScheduler,
    )

    // When no activity can be detected at all, the trip is ended (or the service stopped).
    private val activityRecorder: ActivityRecorder =
        CompositeActivityRecorder(context, onAbortActivityRecording = { tripRecorder.shutdownOrCompleteTrip() })

    /** Runs on the main thread. */
    fun start() {
        // The trip recorder is added as a listener before recording starts, so it is in place for
        // the first activity update.
        activityRecorder.addListener(tripRecorder)
        activityRecorder.configure()
        activityRecorder.startRecording()
    }

    fun stop() {
        // Touches only the activity recorder; ending the current trip on demand goes through
        // stopTrip.
        activityRecorder.stopRecording()
    }

    fun stopTrip() {
        tripRecorder.stopTripManually()
    }
}
