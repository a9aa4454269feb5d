/*
 * Runs the motion SDK inside an Android foreground service. Companion helpers start the service,
 * stop it, or ask it to stop a trip by sending intents with extras, and they build the ongoing
 * notification. onStartCommand checks that location is on, loads the stored configuration, and
 * creates and starts one MotionSdk kept in sdkRef. Later start commands either ask that SDK to
 * stop a trip or are skipped. onDestroy stops and clears the SDK, and the memory callbacks log
 * usage and request a garbage collection.
 */
package fr.melterix.melterix_motion.sdk

import app.firebase.FirebaseTokenProvider
import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.graphics.drawable.toBitmap
import storage.ConfigPreferences
import core.MotionSdk
import logging.DeviceLogger
import resources.MotionStrings
import app.scheduling.PendingIntents
import app.scheduling.TaskSchedulers
import app.scheduling.PermissionChecker
import tasks.ForegroundServiceTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class MelterixMotionForegroundService : Service() {
    companion object {
        /**
         * The same id is used by startForeground and by the location-disabled notify call, so the
         * warning replaces the running notification instead of adding a second one.
         */
        val notificationId = -288731176


        /**
         * The trigger travels as its enum name string, and onStartCommand turns it back with
         * valueOf, so the extra must hold an exact ForegroundServiceTask constant name.
         * startForegroundService is satisfied because onCreate calls startForeground first.
         */
        fun scheduleStart(context: Context, sdkTrigger: ForegroundServiceTask)  {
            DeviceLogger.logInfo(context, "[${MelterixMotionForegroundService::class.java.simpleName}] Scheduling SDK start (trigger: $sdkTrigger)")
            DeviceLogger.logStandbyBucket(context)
            ContextCompat.startForegroundService(
                context,
                Intent(
                    context,
                    MelterixMotionForegroundService::class.java
                ).putExtra("melterix_motion_sdk_start_trigger_key", sdkTrigger.name)
            )
        }

        /**
         * stopService leads to onDestroy, which is where the running SDK is stopped and dropped.
         */
        fun scheduleStop(context: Context) {
            DeviceLogger.logInfo(context, "[${MelterixMotionForegroundService::class.java.simpleName}] Scheduling SDK stop")
            DeviceLogger.logStandbyBucket(context)
            context.stopService(
                Intent(
                    context,
                    MelterixMotionForegroundService::class.java
                )
            )
        }

        /**
         * If an SDK is already running, onStartCommand calls stopTrip on it at once. If none is
         * running, the SDK is started first and the stop is posted with a delay.
         */
        fun scheduleStopTrip(context: Context) {
            DeviceLogger.logInfo(context, "[${MelterixMotionForegroundService::class.java.simpleName}] Scheduling SDK stop trip manually")
            DeviceLogger.logStandbyBucket(context)
            ContextCompat.startForegroundService(
                context,
                Intent(
                    context,
                    MelterixMotionForegroundService::class.java,
                ).putExtra("melterix_motion_stop_trip", true)
            )
        }

        /**
         * When the channel is already registered, its id is returned without recreating it.
         * Otherwise it is created with default importance under the fixed id.
         */
        fun ensureNotificationChannel(context: Context): String {
            val notificationManager = NotificationManagerCompat.from(context)
            val channelId = "melterix_motion_notification_channel"
            val channel = notificationManager.getNotificationChannel(channelId)
            if (channel != null) {
                return channel.id
            }

            val channelName = "Melterix Motion"
            val channelImportance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            val newChannel =
                NotificationChannelCompat.Builder(channelId, channelImportance)
                    .setName(channelName)
                    .build()
            notificationManager.createNotificationChannel(newChannel)
            return channelId
        }

        /**
         * The app's launcher icon is used both as the large bitmap and, through
         * applicationInfo.icon, as the small icon. textRes selects the body text, such as the
         * running or location-disabled string.
         */
        fun createNotification(context: Context, textRes: Int): Notification {
            val channelId = ensureNotificationChannel(context)
            val iconBitmap = context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap()
            val iconId = context.applicationInfo.icon
            val stopButton = context.getString(MotionStrings.stopTripAction)

            val builder = NotificationCompat.Builder(context, channelId)
                .setLargeIcon(iconBitmap)
                .setSmallIcon(iconId)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(context.getString(textRes))

            // The stop-trip extra is put in a bundle and handed to PendingIntents with this
            // service class and request code 341. The resulting intent backs the notification's
            // stop button.
            Bundle().apply {
                putBoolean("melterix_motion_stop_trip", true)
            }.run {
                PendingIntents.getForegroundServicePendingIntent(context, MelterixMotionForegroundService::class.java, 341, this)
            }.also { pendingIntent ->
                builder.addAction(
                    NotificationCompat.Action.Builder(null, stopButton, pendingIntent).build()
                )
            }

            return builder.build()
        }
    }

    /**
     * Holds the single running SDK. It is null before the first successful start and after
     * onDestroy, and onStartCommand checks it so that a second SDK is never created.
     */
    private val sdkRef = AtomicReference<MotionSdk?>(null)

    /**
     * Byte counts are divided by 1048576 (2^20) with integer division, so 5,500,000 free bytes log
     * as 5. Used memory is total heap minus free heap. With verbose false, the values are still
     * measured and returned but not logged.
     */
    private fun logMemory(runtime: Runtime, activityManager: ActivityManager, verbose: Boolean = true): Pair<Long, Long> {
        var appRem = runtime.freeMemory() / 1048576L
        if(verbose ) {
            logMessage("-------- APP MEMORY --------")
            val appTotal = runtime.totalMemory() / 1048576L
            val appMax = runtime.maxMemory() / 1048576L
            logMessage("avail memory: ${appRem}Mo")
            logMessage("used memory: ${appTotal - appRem}Mo")
            logMessage("total memory: ${appTotal}Mo")
            logMessage("JVM max memory: ${appMax}Mo")
            // isBackgroundRestricted exists only from API 28, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                logMessage("isBackgroundRestricted: ${activityManager.isBackgroundRestricted}")
            }
            logMessage("----------------------------")
        }


        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        var phoneRem = memoryInfo.availMem / 1048576L
        if (verbose) {
            logMessage("------- DEVICE MEMORY ------")
            val phoneTotal = memoryInfo.totalMem / 1048576L
            val phoneRecoveryTh = memoryInfo.threshold / 1048576L
            logMessage("avail memory: ${phoneRem}Mo")
            logMessage("used memory: ${phoneTotal - phoneRem}Mo")
            logMessage("total memory: ${phoneTotal}Mo")
            logMessage("threshold memory: ${phoneRecoveryTh}Mo")
            logMessage("is low memory: ${memoryInfo.lowMemory}")
            logMessage("isLowRamDevice: ${activityManager.isLowRamDevice}")
            logMessage("----------------------------")
        }
        return appRem to phoneRem
    }

    /**
     * Measures before and after a finalization and GC pass, then logs before minus after. Freed
     * memory raises the free count, so a successful pass gives a negative number, for example 10
     * before and 14 after logs -4. It returns silently when ActivityManager is unavailable.
     */
    private fun collectGarbage() {
        val activityManager = getSystemService<ActivityManager>() ?: return
        val runtime = Runtime.getRuntime()

        val (appRemBeforeGc, phoneRemBeforeGc) = logMemory(runtime, activityManager)
        System.runFinalization()
        System.gc()
        val (appRemAfterGc, phoneRemAfterGc) = logMemory(runtime, activityManager, false)
        logMessage("Attempted to free memory:")
        logMessage("- App memory before GC - App memory after GC = ${appRemBeforeGc - appRemAfterGc}Mo")
        logMessage("- Device memory before GC - Device memory after GC = ${phoneRemBeforeGc - phoneRemAfterGc}Mo")
    }

    //region private helper methods

    private fun logMessage(s: String, e: Throwable? = null) {
        if(e != null) {
            DeviceLogger.logError(this,"[${MelterixMotionForegroundService::class.java.simpleName}] $s", e)
        } else {
            DeviceLogger.logInfo(this,"[${MelterixMotionForegroundService::class.java.simpleName}] $s")
        }
    }

    /**
     * Any level not listed, including values added by later platforms, maps to UNKNOWN.
     */
    private fun trimMemoryLevelName(level: Int): String = when (level) {
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "TRIM_MEMORY_RUNNING_MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "TRIM_MEMORY_RUNNING_LOW"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "TRIM_MEMORY_RUNNING_CRITICAL"
        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "TRIM_MEMORY_UI_HIDDEN"
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "TRIM_MEMORY_BACKGROUND"
        ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "TRIM_MEMORY_MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "TRIM_MEMORY_COMPLETE"
        else -> "UNKNOWN"
    }

    //endregion

    //region service overrides

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind, so the service is driven only through start
        // commands.
        logMessage("onBind")
        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        logMessage("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        // startForeground runs before anything else, so each start path made through
        // startForegroundService gets its foreground notification in time.
        startForeground(notificationId, createNotification(applicationContext, MotionStrings.notificationRunning))
        logMessage("$Companion created.")
        DeviceLogger.logStandbyBucket(this)
        super.onCreate()
    }

    override fun onDestroy() {
        logMessage("Stopping MelterixMotion sdk")
        // The SDK is stopped before the reference is cleared, so a later onStartCommand on a new
        // instance starts fresh.
        sdkRef.get()?.stop()
        sdkRef.set(null)
        logMessage("Stopped MelterixMotion sdk" )

        logMessage("$Companion destroyed.")
        DeviceLogger.logStandbyBucket(this)
        super.onDestroy()
    }

    override fun onLowMemory() {
        logMessage("onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        logMessage("onTrimMemory($level: ${trimMemoryLevelName(level)})")
        // Failures are caught and logged so that they do not escape the system callback.
        runCatching { collectGarbage() }.onFailure { e ->
            logMessage("free memory error", e)
        }
        super.onTrimMemory(level)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Early return, saves all further subtle checks
        if (!PermissionChecker.isLocationEnabled(applicationContext)) {
            // The synthetic exception makes the logger record this as an error. stopSelf(startId)
            // stops the service only if no newer start has arrived; when it does stop, onDestroy
            // also stops any running SDK.
            logMessage("GPS is not ON...Will re-check on next execution.", Exception("GPS_IS_DISABLED"))
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            if (notificationManager.areNotificationsEnabled()) {
                notificationManager.notify(notificationId, createNotification(applicationContext, MotionStrings.notificationLocationDisabled))
            } else {
                logMessage("NOTIFICATION ARE NOT ENABLED...Will re-check on next execution.", Exception("NOTIFICATION_IS_DISABLED"))
            }
            stopSelf(startId)
            return START_STICKY
        }

        // After a sticky restart the intent is null, so isStopTrip is false and the trigger is
        // null.
        val isStopTrip = intent?.getBooleanExtra("melterix_motion_stop_trip", false) ?: false
        val preferences = ConfigPreferences(applicationContext)
        val configuration = preferences.loadConfig()
        val sdk = sdkRef.get()
        // valueOf throws if the string is not a constant name, and an absent extra gives null.
        val sdkStartTrigger = intent?.getStringExtra("melterix_motion_sdk_start_trigger_key")?.let { ForegroundServiceTask.valueOf(it) }
        // There are three cases: no SDK with a configuration means create one; a missing
        // configuration stops the service even if an SDK is running; otherwise an SDK exists and
        // either stops its trip or is left alone.
        if (sdk == null && configuration != null) {
            logMessage("Starting MelterixMotion sdk" )

            val apiEnv = configuration.environment

            val newSdk = MotionSdk(
                context = this,
                trigger = sdkStartTrigger,
                configPreferences = preferences,
                apiEnv = apiEnv,
                locationScheduler = TaskSchedulers.locationScheduler
            )
            // start is called before the SDK is published in sdkRef.
            newSdk.start()
            sdkRef.set(newSdk)
            logMessage("MelterixMotion sdk started" )
            // The event name is built from the trigger name and is only sent when a trigger was
            // given.
            sdkStartTrigger?.let { FirebaseTokenProvider.trackEvent(this, "sdk_trigger_${it.name}") }

           if(isStopTrip) {
               logMessage("Melterix Motion has just started but stop trip was requested" )
               // TimeUnit.MINUTES.toSeconds(1) is 60. The stop is deferred rather than run on the
               // SDK that has just started.
               TaskSchedulers.locationScheduler.postCallback(newSdk::stopTrip, TimeUnit.MINUTES.toSeconds(1))
            }
        } else if (configuration == null) {
            logMessage("MelterixMotion sdk configuration not available." )
            stopSelf(startId)
        } else {
            // Reaching this branch means sdk is non-null, since the first branch needs it null and
            // the second needs no configuration.
            logMessage(if(isStopTrip) {
                sdk?.stopTrip()
                "MelterixMotion sdk stopping trip manually."
            } else {
                "MelterixMotion sdk already started so skipping."
            })
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets a null intent, so it starts without a trigger or a stop request.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        logMessage("onTaskRemoved")
        // When the app's task is swiped away, the service restarts itself with no extras. If its
        // SDK is still alive, this start is simply skipped.
        ContextCompat.startForegroundService(
            this,
            Intent(this, MelterixMotionForegroundService::class.java)
        )
        super.onTaskRemoved(rootIntent)
    }

    //endregion
}
