package tasks

/** What started the foreground service; saved with the trip it records. */
enum class ForegroundServiceTask { Geofence, NetworkChanged, ActivityRecognition, Moover, TripStarterTask }
