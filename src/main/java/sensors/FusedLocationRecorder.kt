/*
 * Streams fused location fixes to listeners as LocationRecording values. start requests
 * high-accuracy, fine-granularity updates every 15 seconds, delivered through
 * TaskSchedulers.locationScheduler. onLocationChanged wraps each Location and passes it to every
 * listener, and stop removes the request. The client is obtained once, at construction.
 */
package sensors

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import logging.DeviceLogger
import app.scheduling.TaskSchedulers
import java.util.concurrent.TimeUnit

class FusedLocationRecorder(
    private val context: Context,
) : SensorRecorder, LocationListener {
    /**
     * 15 × 1000 = 15,000 ms, used as both the requested and the minimum interval, so fixes are not
     * delivered faster than this.
     */
    private val updateIntervalMillis: Long = TimeUnit.SECONDS.toMillis(15)
    private var fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    override fun start() {
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, updateIntervalMillis)
            .setMinUpdateIntervalMillis(updateIntervalMillis)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .build()

        // A synchronous throw, such as a SecurityException when location permission is missing, is
        // logged instead of propagating to the caller.
        runCatching {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                TaskSchedulers.locationScheduler,
                this
            )
        }.onFailure{ throwable ->
            DeviceLogger.logError(context, "Could not request location update", throwable)
        }
    }

    /**
     * Listeners can be added before or after start; with none registered, fixes are simply
     * discarded.
     */
    private val listeners = mutableListOf<SensorRecorder.SensorRecorderListener>()
    override fun removeListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        listeners.remove(sensorRecorderListener)
    }

    override fun addListener(sensorRecorderListener: SensorRecorder.SensorRecorderListener) {
        listeners.add(sensorRecorderListener)
    }


    override fun stop() {
        fusedLocationClient.removeLocationUpdates(this)
    }

    /**
     * A separate LocationRecording is built for each listener from the same Location.
     */
    override fun onLocationChanged(location: Location) {
        for (listener in listeners) {
            listener.onSensorRecording(SensorRecording.LocationRecording(location))
        }
    }
}
