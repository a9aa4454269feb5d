package activities

/** The activity the device's user is doing, as the activity recorders detect it. */
enum class ActivityType { IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN }
