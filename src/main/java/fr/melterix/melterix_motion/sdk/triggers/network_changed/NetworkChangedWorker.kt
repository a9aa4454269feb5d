/*
 * A WorkManager worker, enqueued periodically by WifiTriggerScheduler, that repeats the receiver's
 * Wi-Fi transition check against the same stored flag. When Wi-Fi goes from connected to not
 * connected, tryTriggerTripDetection runs the check chain and schedules the foreground service.
 * When Wi-Fi is connected and the previous state was false or unknown, it re-registers a cellular
 * network callback whose PendingIntent targets NetworkChangedBroadcastReceiver, so that receiver
 * is woken when a cellular network becomes available. Every run returns success.
 */
package fr.melterix.melterix_motion.sdk.triggers.network_changed

import android.app.PendingIntent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import logging.DeviceLogger
import storage.ConfigPreferences
import tasks.ForegroundServiceTask
import app.scheduling.PendingIntents
import app.scheduling.PermissionChecker
import app.scheduling.TaskSchedulers

class NetworkChangedWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * The collaborators are held as private function-typed fields that default to
     * PermissionChecker, TaskSchedulers and WifiTriggerScheduler. doWork and
     * tryTriggerTripDetection call only through these fields.
     */
    private var store = ConfigPreferences(context)
    private var permissionsCheck: (Context) -> Boolean = PermissionChecker::hasAllSensorPermissions
    private var gpsEnabledCheck: (Context) -> Boolean = PermissionChecker::isLocationEnabled
    private var tripRunningCheck: (Context) -> Boolean = { TaskSchedulers.isTripServiceRunning(it) }
    private var connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var wifiConnectedCheck: (ConnectivityManager) -> Boolean = WifiTriggerScheduler.Companion::isWifiConnected

    override suspend fun doWork(): Result {
        val context = applicationContext
        val tag = "[${NetworkChangedWorker::class.java.simpleName}]"

        DeviceLogger.instance.logInfo(context, "$tag doWork()")

        val wifiPreviousStateIsConnected = store.readWifiState()
        val wifiCurrentStateIsConnected = wifiConnectedCheck(connectivityManager)

        // The state is written before branching, so the next worker run or broadcast compares
        // against this run's result.
        store.writeWifiState(wifiCurrentStateIsConnected)

        val wifiPreviousStateLogMessage = "WIFI PREVIOUS STATE, IS CONNECTED: $wifiPreviousStateIsConnected"
        DeviceLogger.instance.logInfo(context, "$tag $wifiPreviousStateLogMessage")
        
        val wifiCurrentStateLogMessage = "WIFI CURRENT STATE, IS CONNECTED: $wifiCurrentStateIsConnected"
        DeviceLogger.instance.logInfo(context, "$tag $wifiCurrentStateLogMessage")

        // The cases, with previous then current: true then false triggers the checks; null then
        // false only logs; false then false does nothing; false or null then true re-registers the
        // callback; true then true does nothing.
        if (!wifiCurrentStateIsConnected) {
            if (wifiPreviousStateIsConnected == true) {
                tryTriggerTripDetection {
                    MelterixMotionForegroundService.scheduleStart(applicationContext, ForegroundServiceTask.NetworkChanged)
                }
            }

            if (wifiPreviousStateIsConnected == null) {
                DeviceLogger.instance.logInfo(context, "$tag WIFI LAST KNOWN STATUS IS NOT YET AVAILABLE, WILL TRY NEXT TIME")
            }
        } else if (wifiPreviousStateIsConnected!=true) {
            reregisterCellularCallback()
        }

        DeviceLogger.instance.logDeviceState(applicationContext)
        // The result is success whether or not detection was triggered, so a skipped trigger is
        // never retried as a failure.
        return  Result.success()
    }

    private fun reregisterCellularCallback() {
        val sdkVersion = Build.VERSION.SDK_INT

        // The PendingIntent is built the same way as at registration, with the same receiver class
        // and request code. It therefore matches the earlier registration, and this call removes
        // it before a new one is added instead of adding a second one.
        connectivityManager.unregisterNetworkCallback(createCallbackIntent(applicationContext))

        val cellularRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        // On API 28 and above the request asks for the foreground capability; below that it asks
        // for a validated network.
        if (sdkVersion >= Build.VERSION_CODES.P) {
            cellularRequest.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
        } else {
            cellularRequest.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

        connectivityManager.registerNetworkCallback(cellularRequest.build(), createCallbackIntent(applicationContext))
        DeviceLogger.instance.logInfo(applicationContext, "[${NetworkChangedWorker::class.java.simpleName}] Registered network callback for cellular transport")
    }

    /**
     * Request code 1425 must stay the same between registering and unregistering, or the
     * PendingIntents will not match.
     */
    fun createCallbackIntent(context: Context): PendingIntent {
        return PendingIntents.getBroadcastPendingIntent(context, NetworkChangedBroadcastReceiver::class.java, 1425)

    }

    /**
     * The callback runs only when every check passes. Any other outcome logs its reason and then
     * logs that detection cannot be triggered.
     */
    fun tryTriggerTripDetection(callback: () -> Unit) {
        val context = applicationContext
        val store = this.store
        val gpsEnabledCheck = this.gpsEnabledCheck
        val permissionsCheck = this.permissionsCheck
        val tripRunningCheck = this.tripRunningCheck
        val logTag = "[${NetworkChangedWorker::class.java.simpleName}]"
        var shouldTriggerDetection = false

        if (!gpsEnabledCheck(context)) {
            val message = "GPS is not enabled"
            DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if (!permissionsCheck(context)) {
            val exception = TaskSchedulers.missingPermissionsException
            val message = "Sdk Permission are not granted"
            if (exception != null)
                DeviceLogger.instance.logError(context, "$logTag $message", exception)
            else
                DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if(store.loadConfig() == null){
            val message = "Did not found saved sdk configuration"
            DeviceLogger.instance.logInfo(context, "$logTag $message")
        } else if (!tripRunningCheck(context)){
            shouldTriggerDetection = true
        } else {
            DeviceLogger.instance.logInfo(context, "$logTag Seems like a Trip is running")
        }

        if (shouldTriggerDetection){
            DeviceLogger.instance.logInfo(context, "$logTag Seems like moover's no longer on wifi, scheduling trip detection...")
            callback()
        } else {
            DeviceLogger.instance.logInfo(context, "$logTag Seems like we can't trigger trip detection...")
        }
    }
}
