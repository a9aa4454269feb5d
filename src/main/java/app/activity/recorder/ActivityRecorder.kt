/*
 * Contract for activity detectors: listeners are added and removed, configure prepares the
 * detector, startRecording and stopRecording bracket detection, and each detected activity reaches
 * listeners through onActivityChanged.
 */
package app.activity.recorder

import activities.ActivityType

/** Detects the user's activity and reports it to its listeners. */
interface ActivityRecorder {
    fun addListener(listener: TripRecorderListener)

    fun removeListener(listener: TripRecorderListener)

    fun configure()

    fun startRecording()

    fun stopRecording()

    /** Receives each detected activity. */
    interface TripRecorderListener {
        fun onActivityChanged(newActivity: ActivityType)
    }
}
