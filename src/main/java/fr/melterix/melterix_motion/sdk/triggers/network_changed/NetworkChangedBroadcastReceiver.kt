/*
 * Reacts to a connectivity broadcast by comparing the Wi-Fi state stored in ConfigPreferences with
 * the current one from WifiTriggerScheduler.isWifiConnected, and it saves the new state before
 * acting on it. Only a change from connected to not connected reaches handleNetworkChange. That
 * method runs a fixed chain of checks and starts the foreground service with the NetworkChanged
 * task when all of them pass. NetworkChangedWorker runs the same logic and shares the same stored
 * Wi-Fi flag, so either of them can see a change the other one recorded.
 */
package fr.melterix.melterix_motion.sdk.triggers.network_changed

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import logging.DeviceLogger
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import app.scheduling.PermissionChecker
import app.scheduling.TaskSchedulers

/*
* Handles network changes.
* if WIFI not, check is a trip is running, if not trigger execution of Trip Detection Foreground Service with ForegroundServiceTask.NetworkChanged param
* */
class NetworkChangedBroadcastReceiver : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent?) {
        val configPreferences = ConfigPreferences(context)
        // This value can be null, which the code below treats as not yet known; true and false are
        // the last state saved by this receiver or by the worker.
        val wifiPreviousStateIsConnected = configPreferences.readWifiState()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiCurrentStateIsConnected =
            WifiTriggerScheduler.isWifiConnected(connectivityManager)

        // This is saved before the early return, so the next run compares against the state seen
        // now. For example, if the previous state is true and the current one is false, false is
        // stored; a second disconnected broadcast then reads false and does not trigger again.
        configPreferences.writeWifiState(wifiCurrentStateIsConnected)

        val internalLogsTag = "[${javaClass.simpleName}]"
        val wifiPreviousStateLogMessage =
            "WIFI PREVIOUS STATE, IS CONNECTED: $wifiPreviousStateIsConnected"
        DeviceLogger.instance.logInfo(context, "$internalLogsTag $wifiPreviousStateLogMessage")
        val wifiCurrentStateLogMessage =
            "WIFI CURRENT STATE, IS CONNECTED: $wifiCurrentStateIsConnected"
        DeviceLogger.instance.logInfo(context, "$internalLogsTag $wifiCurrentStateLogMessage")

        if (wifiCurrentStateIsConnected){
            DeviceLogger.instance.logInfo(context, "$internalLogsTag Since Wifi is connected, exiting..")
            return
        }

        // If the previous state is false, the device was already off Wi-Fi, so nothing happens;
        // only the change from true to false goes on to the checks.
        if (wifiPreviousStateIsConnected == true) {
            handleNetworkChange(context, configPreferences)
        }

        if (wifiPreviousStateIsConnected == null) {
            DeviceLogger.instance.logInfo(context, "$internalLogsTag WIFI LAST KNOWN STATUS IS NOT YET AVAILABLE, WILL TRY NEXT TIME")
        }
    }

    /**
     * The checks run in order, and the first one that fails is logged and stops the chain.
     * Detection is scheduled only when location is on, the sensor permissions are granted, a saved
     * config exists and no trip service is running.
     */
    private fun handleNetworkChange(context: Context, configPreferences: ConfigPreferences) {
        val logTag = "[${NetworkChangedBroadcastReceiver::class.java.simpleName}]"
        var shouldTriggerDetection = false

        if (!PermissionChecker.isLocationEnabled(context)) {
            val message = "GPS is not enabled"
            DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if (!PermissionChecker.hasAllSensorPermissions(context)) {
            // This exception may be null. It is logged as an error only when it is present;
            // otherwise the same message is logged as info.
            val exception = TaskSchedulers.missingPermissionsException
            val message = "Sdk Permission are not granted"
            if (exception != null)
                DeviceLogger.instance.logError(context, "$logTag $message", exception)
            else
                DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if(configPreferences.loadConfig() == null){
            val message = "Did not found saved sdk configuration"
            DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if (!TaskSchedulers.isTripServiceRunning(context)){
            shouldTriggerDetection = true
        } else {
            DeviceLogger.instance.logInfo(context, "$logTag Seems like a Trip is running")
        }

        if (shouldTriggerDetection){
            DeviceLogger.instance.logInfo(context, "$logTag Seems like moover's no longer on wifi, scheduling trip detection...")
            MelterixMotionForegroundService.scheduleStart(context, ForegroundServiceTask.NetworkChanged)
        }
    }
}
