/*
 * Wraps a fence-based recorder and a recognition-based fallback behind one ActivityRecorder and
 * forwards calls to whichever one is active. Recording always starts on the fence recorder. When
 * that recorder aborts, its callback stops it and starts the fallback; when the fallback aborts,
 * it is stopped and the outer abort callback runs. Listeners go to both recorders, so
 * notifications keep flowing after the switch.
 */
package app.activity.recorder

import android.content.Context
import logging.DeviceLogger

class CompositeActivityRecorder(
        private val context: Context,
        private val onAbortActivityRecording: () -> Unit
) : ActivityRecorder {

    private var usingFallback = false
    private var fenceRecorder: ActivityRecorder = FenceActivityRecorder(context, ::startUsingAndroidSystemActivityRecorder)
    private var systemRecorder: ActivityRecorder = RecognitionActivityRecorder(context, ::onAbortRecording)
    private var activeRecorder: ActivityRecorder = fenceRecorder

    private fun onAbortRecording() {
        stopRecording()
        onAbortActivityRecording()
    }

    private fun startUsingAndroidSystemActivityRecorder() {
        DeviceLogger.logInfo(context, "Since we could not get Moover's current activity using google recorder.We're going to use android activity recorder")
        // Configure and start are called here because startRecording never starts the fallback
        // itself.
        activeRecorder.stopRecording()
        activeRecorder = systemRecorder
        activeRecorder.configure()
        activeRecorder.startRecording()
        usingFallback = true
    }


    override fun addListener(listener: ActivityRecorder.TripRecorderListener) {
        fenceRecorder.addListener(listener)
        systemRecorder.addListener(listener)
    }

    override fun startRecording() {
        // Resets to the fence recorder even if the last run ended on the fallback.
        activeRecorder = fenceRecorder
        activeRecorder.startRecording()
        usingFallback = false
    }

    override fun configure() {
        activeRecorder.configure()
    }

    override fun stopRecording() {
        activeRecorder.stopRecording()
        usingFallback = false
    }

    override fun removeListener(listener: ActivityRecorder.TripRecorderListener) {
        fenceRecorder.removeListener(listener)
        systemRecorder.removeListener(listener)
    }


}
