/*
 * Each property holds an Int resource id, not text; a Context's getString turns it into the
 * string.
 */
package resources

import fr.melterix.melterix_motion.R

/** The service notification's texts (string resources). */
object MotionStrings {
    val stopTripAction = R.string.melterix_motion_stop_trip_action
    val notificationRunning = R.string.melterix_motion_notification_running
    val notificationLocationDisabled = R.string.melterix_motion_notification_location_disabled
}
