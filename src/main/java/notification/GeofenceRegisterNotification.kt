package notification

import fr.melterix.melterix_motion.R

/** The text of the notification shown while the geofence registration runs (a string resource). */
val GeofenceRegisterNotification = R.string.melterix_motion_geofence_register_notification
