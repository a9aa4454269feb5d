package plugin

import fr.melterix.melterix_motion.R

/** Defaults of the plugin's notifications. */
object PluginDefaults {
    val iconResId = R.drawable.melterix_motion_notification_icon
}
