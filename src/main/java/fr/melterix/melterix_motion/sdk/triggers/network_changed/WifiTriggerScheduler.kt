/*
 * Schedules and cancels the periodic NetworkChangedWorker through WorkManager on API 24 and above.
 * Below API 24, network changes are left to the broadcast receiver declared in the manifest, so
 * scheduling and removal only log a message. The companion's isWifiConnected is the one Wi-Fi test
 * used by both the receiver and the worker. scheduleTask looks for active work by tag before it
 * enqueues the unique periodic work, and on every call it also logs the device's background data
 * restriction status.
 */
package fr.melterix.melterix_motion.sdk.triggers.network_changed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import logging.DeviceLogger
import app.scheduling.WorkTagChecker
import java.util.concurrent.TimeUnit

class WifiTriggerScheduler(private val context: Context, private val workManager: WorkManager) {

    companion object {
        private val updatePolicy = ExistingPeriodicWorkPolicy.UPDATE

        /**
         * On API 24 and above, Wi-Fi counts as connected only when the active network has Wi-Fi
         * transport and is validated; a null active network or null capabilities gives false.
         * Below API 24 it reads NetworkInfo, where a network that is still connecting also counts
         * as connected.
         */
        fun isWifiConnected(connectivityManager: ConnectivityManager): Boolean {
            var isWifiConnected = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val activeNetwork = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    isWifiConnected = true
                }
            } else {
                val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

                if (networkInfo != null) {
                    isWifiConnected = networkInfo.isConnectedOrConnecting
                }
            }

            return isWifiConnected
        }
    }

    /**
     * This method only logs. A null manager, or a status not matched below, logs nothing because
     * the when has no else branch.
     */
    private fun logDataRestrictionStatus(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            val restrictBackgroundStatus = connectivityManager?.restrictBackgroundStatus
            val tag = "[${WifiTriggerScheduler::class.java.simpleName}]"

            when (restrictBackgroundStatus) {
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> DeviceLogger.instance.logInfo(context, "$tag Device is not restricting metered network activity while application is running on background.")
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> DeviceLogger.instance.logInfo(context, "$tag Device is restricting metered network activity while application is running on background.")
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> DeviceLogger.instance.logInfo(context, "$tag Device is restricting metered network activity while application is running on background, but application is allowed to bypass it.")
            }
        }
    }

    /**
     * This looks up work by tag, while enqueuePeriodicTask uses a unique name.
     * buildPeriodicRequest adds this same tag, which lets this lookup find that work.
     */
    fun isTaskScheduled(): Boolean {
        return WorkTagChecker.hasActiveWork(workManager, context, "melterix_motion_network_changed_task")
    }

    fun scheduleTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isTaskScheduled())
                enqueuePeriodicTask()
            else
                DeviceLogger.instance.logInfo(context, "[${WifiTriggerScheduler::class.java.simpleName}] Network changed periodic task already scheduled, skipping...")
        } else {
            DeviceLogger.instance.logInfo(context, "[${WifiTriggerScheduler::class.java.simpleName}] Network changed trigger set using broadcast receiver because API < 24")
        }
        logDataRestrictionStatus(context)
    }

    /**
     * Cancels by tag at any API level; removeTask is the version gated by API level.
     */
    fun cancelTask() {
        workManager.cancelAllWorkByTag("melterix_motion_network_changed_task")
        DeviceLogger.instance.logInfo(context, "[${WifiTriggerScheduler::class.java.simpleName}] Cancelled all task with tag melterix_motion_network_changed_task")
    }

    fun removeTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cancelTask()
        } else {
            DeviceLogger.instance.logInfo(context, "[${WifiTriggerScheduler::class.java.simpleName}] Can't be removed as it's handled by NetworkChangedBroadcastReceiver specified in manifest.")
        }
    }

    fun enqueuePeriodicTask() {
        val periodicRequest = buildPeriodicRequest()

        // With the UPDATE policy, if work with this unique name already exists, its spec is
        // updated in place instead of a second copy being enqueued.
        workManager.enqueueUniquePeriodicWork(
            "periodic_melterix_motion_network_changed_task",
            updatePolicy,
            periodicRequest
        )

        DeviceLogger.instance.logInfo(context, "[${WifiTriggerScheduler::class.java.simpleName}] planned periodic network changed worker publisher task")
    }

    /**
     * Repeats every 15 minutes, the WorkManager minimum, with a flex window of 15 minutes. Because
     * the flex equals the interval, each run may fall anywhere within its 15-minute period.
     */
    fun buildPeriodicRequest(): PeriodicWorkRequest {
        return PeriodicWorkRequest.Builder(
            NetworkChangedWorker::class.java,
            15L,
            TimeUnit.MINUTES,
            15L,
            TimeUnit.MINUTES
        )
            .addTag("melterix_motion_network_changed_task")
            .build()
    }
}
