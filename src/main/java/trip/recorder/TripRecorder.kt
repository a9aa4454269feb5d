/*
 * Records a trip from activity changes and sensor recordings. An activity change starts a trip and
 * its first sub-trip, switches to a new sub-trip when the activity differs, or starts a completion
 * countdown on STILL. The activity and sensor callbacks do their work in callbacks posted to the
 * scheduler, and they share currentTrip, the countdown, the speed tracker and the publishing flag.
 * Sensor recordings are stored against the current trip and sub-trip, and while a countdown runs,
 * location fixes feed a tracker of start point, end point and sampled speeds. A countdown that
 * fires with little movement, a manual stop or a shutdown request stops the sensors, ends the
 * sub-trip and the trip in storage, publishes the trip, releases the wake lock and shuts the
 * recorder down.
 */
package trip.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import androidx.core.content.ContextCompat
import app.activity.recorder.ActivityRecorder.TripRecorderListener
import app.geo.metrics.Debouncer
import app.geo.metrics.LocationDistance
import app.geo.metrics.StillCountDownMetaData
import app.geofence.OneTimeGeofenceScheduler
import app.scheduling.TaskRunner
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import fr.melterix.melterix_motion.sdk.triggers.activity_recognition.ActivityRecognitionBroadcastReceiver
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import logging.DeviceLogger
import activities.ActivityType
import tasks.ForegroundServiceTask
import model.Trip
import app.publisher.TripPublisher
import sensors.SensorRecorder
import sensors.SensorRecorder.SensorRecorderListener
import storage.TripStorage

/**
 * Implements both listener interfaces, so one instance receives activity changes and, once
 * startSensors registers it, sensor recordings.
 */
class TripRecorder(
    private val context: Context,
    private val tripConfig: ForegroundServiceTask?,
    private val storage: TripStorage,
    private val publisher: TripPublisher,
    private val scheduler: TaskRunner,
    private val sensorRecorder: SensorRecorder,
    private val onStopped: (() -> Unit)?,
    private val locationRecordingHelper: LocationDistance,
    private val geofenceTaskManager: OneTimeGeofenceScheduler
) : TripRecorderListener, SensorRecorderListener {
    companion object {
        /**
         * Countdown lengths are 4 minutes for foot, bicycle and still, and 10 minutes for vehicle
         * and unknown; the 30 second default is used only as the speed sampling interval.
         */
        private val onFootDelayMillis: Long = TimeUnit.MINUTES.toMillis(4)
        private val vehicleDelayMillis: Long = TimeUnit.MINUTES.toMillis(10)
        private val defaultDelayMillis: Long = TimeUnit.SECONDS.toMillis(30)
    }

    /**
     * May be null; startSensors then logs an error and records without a wake lock.
     */
    private val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)

    /**
     * Holds the trip and its active sub-trip. It is set by startSubTrip or by a resume from
     * storage, and is cleared when a trip is completed.
     */
    private val currentTrip = AtomicReference<Trip>(null)
    private val publishing = AtomicBoolean(false)
    /**
     * Non-null from startTripCompletion until cancelCountdown runs; the speed tracker is only
     * updated while it is set.
     */
    private var countdown: Debouncer<Trip>? = null
    /**
     * Built from the first location fix seen during a countdown and updated by later fixes;
     * cancelCountdown resets it to null.
     */
    private var speedTracker: StillCountDownMetaData? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Location restored from storage; it is compared once with the next live fix after a trip
     * starts.
     */
    private var geofenceLocation: SensorRecording.LocationRecording? = null
    /**
     * The when has a branch for every ActivityType, so the map has an entry for each activity and
     * the lookup in startTripCompletion finds a value.
     */
    private val countdownDurations: MutableMap<ActivityType, Long> =
        EnumMap<ActivityType, Long>(ActivityType::class.java).also {
            ActivityType.values()
                .forEach { activity ->
                    val duration = when (activity) {
                        ActivityType.IN_VEHICLE -> vehicleDelayMillis
                        ActivityType.ON_BICYCLE -> onFootDelayMillis
                        ActivityType.ON_FOOT -> onFootDelayMillis
                        ActivityType.STILL -> onFootDelayMillis
                        ActivityType.UNKNOWN -> vehicleDelayMillis
                    }
                    it[activity] = duration
                }
        }

    /**
     * Minimum gap between speed samples during a countdown: a fix arriving 20 s after the last
     * sample moves the end location but adds no speed.
     */
    private var sampleIntervalMs = defaultDelayMillis

    /**
     * Returns the shared reference itself, so a caller's set changes the trip this recorder works
     * on.
     */
    fun getCurrentTripRef(): AtomicReference<Trip> {
        return currentTrip
    }

    fun getSpeedTracker() = speedTracker

    fun getPublishingFlag(): AtomicBoolean {
        return publishing
    }


    /// Handles a new activity: resumes a trip found in storage, starts a new trip,
    /// starts the completion countdown on STILL or switches to a new sub-trip.
    override fun onActivityChanged(newActivity: ActivityType) {
        scheduler.postCallback({
            var onGoingTrip = currentTrip.get()
            if (onGoingTrip == null) {
                // With no trip in memory but one in progress in storage, the stored trip is
                // adopted and its sensors restarted first, so the activity is then handled as a
                // change to that trip rather than as a new trip.
                val savedTrip = storage.getInProgressTrip()
                if (savedTrip != null) {
                    logMessage(
                        "onGoingTrip was null but found currentTrip in DB. Restarting sensors...",
                        Exception("UNEXPECTED_TRIP_RESUME")
                    )
                    onGoingTrip = savedTrip
                    currentTrip.set(savedTrip)
                    startSensors(savedTrip)
                }
            }

            // Branch order matters: an active publish blocks everything, then a missing trip
            // starts one, then STILL starts the countdown even when the sub-trip is already STILL,
            // then a different activity replaces the sub-trip.
            if (publishing.get()) {
                logMessage(
                    "Publishing of trip ${onGoingTrip?.tripId} is in progress.Ignoring new activity $newActivity..." +
                            "\nIf Moover exit is current location, we will start a new trip."
                )
            } else if (onGoingTrip == null) {
                startNewTrip(newActivity)
            } else if (newActivity == ActivityType.STILL) {
                startTripCompletion(onGoingTrip)
            } else if (onGoingTrip.activity != newActivity) {
                logMessage("Moover's activity changed from ${onGoingTrip.activity} to $newActivity")
                if (countdown != null) {
                    logMessage("seems like Moover is continuing trip before countdown was completed.")
                }
                // The old sub-trip is ended before the new one is created, so its finish time
                // comes no later than the new creation time; startSubTrip also cancels any running
                // countdown.
                completeSubTrip(onGoingTrip)
                startSubTrip(onGoingTrip.tripId, newActivity)
            } else {
                /// Same activity: a new sub-trip is only started while a completion countdown is running.
                logMessage("received activity changed for the same activity (${onGoingTrip.activity} == $newActivity)")
                if (countdown != null) {
                    logMessage("seems like Moover is continuing trip before countdown was completed.")
                    completeSubTrip(onGoingTrip)
                    startSubTrip(onGoingTrip.tripId, newActivity)
                }
            }
        }, null)
    }

    override fun onSensorRecording(sensorRecording: SensorRecording) {
        scheduler.postCallback({
            // Recordings are stored under the trip and sub-trip read when the callback runs; with
            // no current trip they are dropped.
            currentTrip.get()?.also { trip ->
                /// Log all sensor recordings in DB.
                storage.addSensorRecording(trip.tripId, trip.subTripId, sensorRecording)
                /// Track locations and speeds while the completion countdown is running.
                if (countdown != null && sensorRecording is SensorRecording.LocationRecording) {
                    val tracker = speedTracker
                    val speedValue = sensorRecording.speed?.toDouble()
                    // Example: with the last sample 40 s ago and a 30 s interval, a sample is due,
                    // so a speed of 3.2 is appended and the timestamp reset; a fix 10 s later only
                    // moves endLocation.
                    val sampleDue =
                        tracker != null && (System.currentTimeMillis() - tracker.lastSpeedUpdateTime) >= sampleIntervalMs
                    // The first fix of a countdown serves as both start and end location until a
                    // second fix arrives.
                    speedTracker = if (tracker == null) StillCountDownMetaData(
                        startLocation = sensorRecording,
                        endLocation = sensorRecording,
                        speeds = if (speedValue != null) listOf(speedValue) else emptyList(),
                        lastSpeedUpdateTime = System.currentTimeMillis()
                    ) else {
                        // startLocation stays fixed for the whole countdown; only the end point,
                        // the speed list and the sample time change.
                        tracker.copy(
                            startLocation = tracker.startLocation,
                            endLocation = sensorRecording,
                            speeds = if (sampleDue && speedValue != null) tracker.speeds + speedValue else tracker.speeds,
                            lastSpeedUpdateTime = if (sampleDue && speedValue != null) System.currentTimeMillis() else tracker.lastSpeedUpdateTime
                        )
                    }
                }


                /// If there is any pending location from geofence trigger we will track it and log information.
                /// Then clean it.
                val geoLocation = geofenceLocation
                // Runs on the first location fix after geofenceLocation is set and then clears it,
                // so each stored location is compared only once.
                if (geoLocation != null && sensorRecording is SensorRecording.LocationRecording) {
                    val distanceKM = locationRecordingHelper.pathDistance(geoLocation, sensorRecording)
                    // The log treats the distance as kilometres; above 15 it is reported as an
                    // error with both coordinates.
                    if (distanceKM > 15) {
                        val msg = "Trip started at $distanceKM KM from the geofence trigger\n" +
                                "GEOFENCE: ${geoLocation.latitude}, ${geoLocation.longitude}\n" +
                                "START: ${sensorRecording.latitude}, ${sensorRecording.longitude}"
                        logMessage(msg, IllegalStateException(msg))
                    }
                    geofenceLocation = null
                }
            }
        }, null)
    }



    /**
     * A second call while a countdown exists only logs, so repeated STILL activities do not
     * restart the timer.
     */
    private fun startTripCompletion(trip: Trip) {
        if (countdown != null) {
            logMessage("Trip completion already in progress...")
        } else {
            logMessage("Trip completion command received, completing trip with estimated activity: ${trip.activity}")
            // The delay follows the trip's current activity; e.g. an IN_VEHICLE sub-trip waits
            // 600000 ms and an ON_FOOT one 240000 ms.
            val delay = (countdownDurations[trip.activity])!!
            logMessage("Starting trip completion countdown for ${delay}ms")

            countdown = Debouncer(
                delay,
                { possiblyOutDatedTrip: Trip ->
                    logMessage("${delay}ms elapsed")
                    val tracker = speedTracker
                    val travelledDistance =
                        tracker?.let { locationRecordingHelper.distanceBetween(it.startLocation, it.endLocation) }
                    val averageSpeed = tracker?.let { locationRecordingHelper.average(it.speeds) }
                    // The trip completes unless both distance and average speed exceed their
                    // limits. Distance 250 with speed 8 restarts the countdown, distance 250 with
                    // speed 4 completes it, and a null tracker, meaning no location fix arrived
                    // during the countdown, also completes it.
                    if (travelledDistance == null || averageSpeed == null || travelledDistance <= 100 || averageSpeed <= 5) {
                        // Set before the shutdown is posted, so activities arriving in the
                        // meantime are ignored.
                        publishing.set(true)
                        val shutdown = prepareTripCompletion(possiblyOutDatedTrip)
                        scheduler.postCallback({
                            shutdown()
                        }, null)
                    } else {
                        logMessage(
                            "Seems like trip is still in progress because the distance is $travelledDistance and speed $averageSpeed"
                        )
                        logMessage("Restarting countdown until new activity is received")
                        // Cancelling clears countdown first, so the recursive call builds a fresh
                        // Debouncer instead of logging that completion is in progress; it also
                        // drops the tracker, so the next window measures movement from scratch.
                        cancelCountdown()
                        // possiblyOutDatedTrip is the trip captured when this countdown began, and
                        // its activity picks the new delay.
                        startTripCompletion(possiblyOutDatedTrip)
                    }
                },
                {
                    /// Hands the trip being completed to the countdown.
                    trip
                },
                false,
                context
            )
        }
    }

    /**
     * Releases the lock only if it is still held. If release throws, the error is logged and the
     * field is left as it was.
     */
    private fun releaseWakeLock() {
        try {
            val wl = wakeLock
            val message = if (wl != null && wl.isHeld) {
                wl.release()
                "successfully released current wake lock"
            } else {
                "no wake lock to release"
            }
            logMessage(message)
            wakeLock = null
        } catch (e: Exception) {
            logMessage("Could not release wake lock", e)
        }
    }

    /**
     * With no countdown running this only clears the two fields.
     */
    private fun cancelCountdown() {
        countdown?.also { timer ->
            timer.cancel()
            logMessage("still activity countdown terminated")
        }
        countdown = null
        speedTracker = null
    }


    /**
     * Leaves trip state untouched; the completion paths finish the trip before calling it, and
     * shutdownOrCompleteTrip calls it directly when there is no trip.
     */
    private fun shutdownRecorder() {
        logMessage("Shutting down trip recorder... Now registering new Geofence so we can safely kill process.")
        geofenceTaskManager.enqueue()
        ActivityRecognitionBroadcastReceiver.removeTrigger(context)
        MelterixMotionForegroundService.scheduleStop(context)
    }

    /**
     *  Starts the sensors and the wake lock for a trip that has been started or resumed.
     */
    private fun startSensors(newTrip: Trip) {
        // Registering is what routes recordings into onSensorRecording; prepareTripCompletion
        // stops the recorder and removes the listener.
        sensorRecorder.addListener(this)
        sensorRecorder.start()
        /// A STILL sub-trip starts the completion countdown right away.
        if (newTrip.activity == ActivityType.STILL) {
            startTripCompletion(newTrip)
        }
        if (powerManager == null) {
            logMessage(
                "Cannot manage wake locks: missing power manager",
                Exception("MISSING_POWER_SERVICE_ERROR")
            )
        } else {
            wakeLock = acquireWakeLock(powerManager)
        }
    }

    /**
     * The trip id stays the same across sub-trips, while storage assigns each sub-trip id. Because
     * the countdown is cancelled here, any switch of activity abandons a pending completion.
     */
    private fun startSubTrip(tripId: String, activity: ActivityType): Trip {
        logMessage("Creating new sub-trip for activity $activity")
        cancelCountdown()
        val creationTime = System.currentTimeMillis()
        val subTripId = storage.startSubTrip(tripId, creationTime, activity)
        return Trip(tripId, subTripId, activity).apply {
            currentTrip.set(this)
            logMessage("New sub-trip ${this.subTripId} started for activity ${this.activity} at $creationTime.")
        }
    }

    private fun startNewTrip(activity: ActivityType) {
        logMessage("Starting trip for activity $activity")
        // Initial state, create first trip and sub-trip
        val startTime = System.currentTimeMillis();
        // The trip id is the start time in milliseconds, written as a decimal string.
        val tripId = startTime.toString()
        storage.startTrip(tripId, startTime, tripConfig)
        logMessage("New trip $tripId started for activity $activity at $startTime.")
        val newTrip = startSubTrip(tripId, activity)
        /// Replays the pending location stored by the geofence trigger before the sensors start.
        restorePendingLocation()
        /// Sensors are tied to trip lifecycle.
        startSensors(newTrip)
    }

    /**
     * With a trip, completion is posted to the scheduler; without one the recorder shuts down at
     * once. This path leaves the publishing flag unchanged.
     */
    fun shutdownOrCompleteTrip() {
        currentTrip.get()?.also { trip ->
            val shutdown = prepareTripCompletion(trip)
            scheduler.postCallback({
                shutdown()
            }, null)
        } ?: run {
            logMessage("Since we could not get Moover current activity and trip has not started, i'm shutting down the foreground service")
            shutdownRecorder()
        }
    }

    /**
     * A null trip is only logged and completion still goes ahead: prepareTripCompletion then skips
     * the storage and publish steps but still stops the sensors, releases the wake lock and shuts
     * down.
     */
    fun stopTripManually() {
        val cTrip = currentTrip.get()
        if (cTrip == null) {
            logMessage(
                "stopTripManually requested but current trip is null",
                IllegalStateException()
            )
        }
        publishing.set(true)
        val shutdown = prepareTripCompletion(cTrip)
        scheduler.postCallback({
            shutdown()
        }, null)
    }

    private fun restorePendingLocation() {
        // The replay goes through onSensorRecording, so the stored location is saved under the new
        // trip and sub-trip like a live recording, and clearing it keeps a later trip from
        // replaying it.
        storage.getLastLocation()?.also { location ->
            onSensorRecording(location)
            storage.clearLastLocation()
            // Set after the replay above has run, so the first later fix is the one compared.
            scheduler.postCallback({ geofenceLocation = location }, null)
        }
    }

    /**
     * Only writes the finish time; currentTrip keeps pointing at this sub-trip until the caller
     * replaces or clears it.
     */
    private fun completeSubTrip(trip: Trip) {
        logMessage("Completing sub-trip ${trip.subTripId} for activity ${trip.activity}...")
        val finishTime = System.currentTimeMillis()
        storage.endSubTrip(trip.tripId, trip.subTripId, finishTime)
        logMessage("Sub-trip ${trip.subTripId} completed at $finishTime")
    }

    /**
     * Returns a closure so the caller decides when it runs; each caller here posts it to the
     * scheduler. Publishing happens after endTrip and after currentTrip is cleared, so the
     * published trip is closed in storage and new activities start a fresh trip.
     */
    private fun prepareTripCompletion(trip: Trip?): () -> Unit {
        return {
            sensorRecorder.stop()
            sensorRecorder.removeListener(this)
            onStopped?.invoke()
            // A running STILL countdown would complete the trip again later.
            cancelCountdown()
            if (trip != null) {
                completeSubTrip(trip)
                // Complete the main trip
                val finishTime = System.currentTimeMillis()
                storage.endTrip(trip.tripId, finishTime)
                logMessage("Trip ${trip.tripId} completed at $finishTime")
                // Clear current trip reference
                currentTrip.set(null)
                publisher.publish(trip.tripId)

            }
            releaseWakeLock()
            shutdownRecorder()
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is acquired without a
     * timeout, so it stays held until releaseWakeLock.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock(powerManager: PowerManager): PowerManager.WakeLock? {
        return try {
            val name: String = "${context.packageName}/trip_recorder"
            val newLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name)
            newLock.acquire()
            logMessage("successfully created and acquired partial wake lock")
            newLock
        } catch (e: Exception) {
            logMessage("Could not create wake lock", e)
            null
        }
    }


    /**
     * Every message gets the [TripRecorder] prefix; a message with a throwable goes to logError,
     * any other to logInfo.
     */
    private fun logMessage(message: String, error: Throwable? = null) {
        if (error == null) {
            DeviceLogger.logInfo(context, "[TripRecorder] $message")
        } else {
            DeviceLogger.logError(context, "[TripRecorder] $message", error)
        }

    }
}
