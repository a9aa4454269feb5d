/*
 * Checks whether the app holds the permissions that sensor recording needs and whether GPS
 * location is switched on, with rules that vary by API level. Each permission that is checked and
 * denied gets a log entry.
 */
package app.scheduling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import logging.DeviceLogger

internal object PermissionChecker {
    private fun hasLocationPermissions(context: Context): Boolean = when {
        // From Android 10, background location is a separate grant, so both grants are needed. The
        // && skips the background check, and its log line, when fine location is denied.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else -> checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun hasBodySensorsPermissions(context: Context): Boolean {
        // The background permission is only checked for its log entry; its result is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) checkPermission(context, Manifest.permission.BODY_SENSORS_BACKGROUND)
        return checkPermission(context, Manifest.permission.BODY_SENSORS)
    }

    @JvmStatic
    fun hasAllSensorPermissions(context: Context): Boolean {
        // Checks stop at the first failure: on Android 10 with location denied, activity
        // recognition and body sensors are neither checked nor logged.
        var value = hasLocationPermissions(context)
        value = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> value && checkPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
            else -> value
        }
        return value && hasBodySensorsPermissions(context)
    }

    private fun checkPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission).also { isGranted ->
            if (isGranted != PackageManager.PERMISSION_GRANTED)
                DeviceLogger.instance.logInfo(context, "[PermissionChecker] $permission permission denied.")
        } == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        // Without a LocationManager service the answer is false.
        val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false
        val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return when {
            // From Android 9 the device-wide location switch must be on as well as the GPS
            // provider, while earlier versions check only the provider.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> locationManager.isLocationEnabled && isLocationEnabled
            else -> isLocationEnabled
        }
    }
}
