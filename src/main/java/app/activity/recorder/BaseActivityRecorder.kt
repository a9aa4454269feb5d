/*
 * Base class for activity recorders. It keeps a listener list, a recording flag and a failure
 * clock, and turns subclass callbacks into listener notifications, retries or an abort.
 * startRecording resets state, sets the flag and calls the subclass's registerReceiver(0).
 * Subclasses then report through onDetectedActivity, onActivityUnavailable and
 * onReceiverRegistrationFailed. Retries run on a Handler bound to the main looper, and each retry
 * path checks recordingStarted, so the loops end once stopRecording clears it. Ten minutes of
 * detection failures, or a fourth failed registration, ends in the onAbortActivityRecording
 * callback.
 */
package app.activity.recorder

import android.content.Context
import android.os.Handler
import logging.DeviceLogger
import activities.ActivityType
import app.activity.recorder.ActivityRecorder.TripRecorderListener
import java.util.concurrent.TimeUnit

abstract class BaseActivityRecorder(
        private val context: Context,
        private val onAbortActivityRecording: () -> Unit
) : ActivityRecorder {

    protected val handler = Handler(context.mainLooper)

    private val listeners = arrayListOf<TripRecorderListener>()

    protected var recordingStarted = false
        private set

    private fun notifyListeners(activity: ActivityType) {
        log("sending $activity to listeners (count: ${listeners.size})")
        listeners.forEach { it.onActivityChanged(newActivity = activity) }
        lastActivity = activity
    }

    /**
     * Time of the first detection failure since the last success; 0 means no failure is pending.
     */
    private var startTimeMillis = 0L
    private var lastActivity: ActivityType? = null

    private fun reset() {
        startTimeMillis = 0L
        lastActivity = null
    }

    override fun addListener(listener: TripRecorderListener) {
        listeners.add(listener)
    }

    override fun startRecording() {
        reset()
        recordingStarted = true
        registerReceiver(0)
        log("started recording.")
    }

    override fun configure() {
        log("Configured")
    }

    override fun stopRecording() {
        unregisterReceiver()
        // Iterates over a copy because removeListener changes the list. After this call, listeners
        // must be added again to hear a later recording.
        listeners.toList().forEach { removeListener(it) }
        recordingStarted = false
        reset()
        log("stopped recording.")
    }

    override fun removeListener(listener: TripRecorderListener) {
        listeners.remove(listener)
    }

    abstract fun registerReceiver(retryCount: Int)

    abstract fun unregisterReceiver()

    protected abstract val logTag: String

    protected fun log(message: String, exception: Exception? = null) {
        when {
            exception == null -> DeviceLogger.logInfo(context = context, message = "[$logTag] $message")
            else -> DeviceLogger.logError(context = context, message = "[$logTag] $message", exception = exception)
        }
    }

    abstract fun detectActivity()

    protected fun onActivityUnavailable(exception: Exception) {

        log("We could not get Moover's current activity", exception)

        if (recordingStarted) {

            val timeSinceFirstFailedDetection = System.currentTimeMillis() - startTimeMillis

            // Without the startTimeMillis > 0 test, a first failure (clock still 0) would measure
            // from the epoch and abort at once. Example: a first failure at T sets the clock to T
            // and retries, a failure at T+5 min retries, and a failure at T+10 min plus 1 ms
            // aborts.
            if (startTimeMillis > 0 && timeSinceFirstFailedDetection > TimeUnit.MINUTES.toMillis(10)) {

                log("We could not get Moover's current activity for more than 10 minutes, aborting activity recording.")
                onAbortActivityRecording()

            } else {

                log("scheduling retry...")
                // The retry is posted without delay, so the subclass's detectActivity sets the
                // pace.
                handler.post { detectActivity() }

                if (startTimeMillis == 0L) {
                    startTimeMillis = System.currentTimeMillis()
                }
            }

        } else {
            log("Recording stopped. Breaking detectActivity retry loop.",
                    exception = IllegalStateException("RECORDING_NOT_STARTED"))
        }
    }

    open fun onDetectedActivity(detectedActivity: ActivityType) {

        log("${System.currentTimeMillis()} onDetectedActivity($detectedActivity)")
        if (recordingStarted) {
            // A success clears the failure clock, so the ten-minute window restarts at the next
            // failure.
            startTimeMillis = 0
            notifyListeners(activity = detectedActivity)
        } else {
            log("invalidating event because recordingStarted is false",
                    exception = IllegalStateException("RECORDING_NOT_STARTED"))
        }
    }

    protected fun onReceiverRegistrationFailed(exception: Exception, retryCount: Int) {
        log("Activity receiver could not be registered", exception)

        // Attempts run with retryCount 0, 1, 2 and 3, so the fourth failure aborts instead of
        // retrying.
        if (retryCount >= 3)
            onAbortActivityRecording()
        else
            registerReceiver(retryCount + 1)
    }

}
