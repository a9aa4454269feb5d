/*
 * Checks three device-facing helpers against state set through Robolectric shadows:
 * TaskSchedulers.isTripServiceRunning reads the running process list, and PermissionChecker reads
 * granted permissions and the location switch and providers. It also checks that SensorGson
 * round-trips every SensorRecording subtype. Each test changes the shadow state, then calls the
 * helper on the shared application context.
 */
package app.scheduling

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BODY_SENSORS
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.location.LocationManager
import fr.melterix.melterix_motion.sdk.data.MagneticFieldRecordingAccuracy
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun tripServiceRunsOnlyWhileItsProcessIsBelowCachedImportance() {
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        // Builds a process entry with pid 1 and sets its importance afterwards, because importance
        // is a public field rather than a constructor argument.
        fun process(name: String, importance: Int) =
            RunningAppProcessInfo(name, 1, null).also { it.importance = importance }
        val app = process(context.packageName, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // The trip service is looked for as a separate process named after the package with a
        // ":melterix_motion" suffix.
        val service = "${context.packageName}:melterix_motion"

        activityManager.setProcesses(listOf(app, process(service, RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)))
        assertTrue(TaskSchedulers.isTripServiceRunning(context))
        // In Android importance values, lower means more important. A foreground-service process
        // counts as running, while the same process at cached importance does not.
        activityManager.setProcesses(listOf(app, process(service, RunningAppProcessInfo.IMPORTANCE_CACHED)))
        assertFalse(TaskSchedulers.isTripServiceRunning(context))
        // With only the app's own process listed, the answer is false even though that process is
        // in the foreground.
        activityManager.setProcesses(listOf(app))
        assertFalse(TaskSchedulers.isTripServiceRunning(context))
    }

    @Test
    fun sensorPermissionsNeedEveryPermissionIncludingBackgroundLocation() {
        val application = shadowOf(context)
        // Fine location, activity recognition and body sensors are not enough on their own. Adding
        // background location is what flips the answer to true.
        application.grantPermissions(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION, BODY_SENSORS)
        assertFalse(PermissionChecker.hasAllSensorPermissions(context))
        application.grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertTrue(PermissionChecker.hasAllSensorPermissions(context))
    }

    @Test
    fun locationIsEnabledOnlyWithTheGpsProviderAndTheLocationSwitchOn() {
        val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
        // The answer is true only when both the global location switch and the GPS provider are
        // on. A network provider alone, or GPS with the switch off, gives false.
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(PermissionChecker.isLocationEnabled(context))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertFalse(PermissionChecker.isLocationEnabled(context))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLocationEnabled(false)
        assertFalse(PermissionChecker.isLocationEnabled(context))
    }

    @Test
    fun sensorGsonReadsBackEachRecordingKind() {
        // One recording of each kind. The LocationRecording passes null as its fifth argument, so
        // a null field also goes through the round trip.
        val recordings = listOf(
            SensorRecording.LocationRecording(48.85, 2.35, 5f, 1.5f, null, 35.0, 1000L),
            SensorRecording.AccelerationRecording(0.1f, 0.2f, 9.8f, 1001L),
            SensorRecording.LinearAccelerationRecording(0.3f, 0.4f, 0.5f, 1002L),
            SensorRecording.GravityRecording(0f, 0f, 9.81f, 1003L),
            SensorRecording.MagneticFieldRecording(1f, 2f, 3f, MagneticFieldRecordingAccuracy("HIGH"), 1004L),
            SensorRecording.RotationRateRecording(0.6f, 0.7f, 0.8f, 1005L),
        )
        recordings.forEach { recording ->
            val json = SensorGson.gson.toJson(recording)
            // Reading back as the base SensorRecording type means the JSON must carry enough for
            // Gson to pick the subclass, which the class comparison checks.
            val readBack = SensorGson.gson.fromJson(json, SensorRecording::class.java)
            assertEquals(recording::class, readBack::class)
            // Serialising the read-back object again and comparing the strings checks that every
            // field survived, without needing an equals on each recording class.
            assertEquals(json, SensorGson.gson.toJson(readBack))
        }
    }
}
