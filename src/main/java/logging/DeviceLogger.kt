/*
 * Sends info and error messages to FirebaseTokenProvider, the LoggerRegistry tree and logcat, and
 * reports device state. logInfo and logError only post callbacks to TaskSchedulers.logScheduler,
 * and those callbacks call the matching Now method. When given a context, each Now method first
 * runs setupFileLogger. While the initialized flag is false, that setup installs an
 * uncaught-exception handler that logs and then kills the process, and installs a rotating file
 * log in a directory named after the process. logDeviceState reports the standby bucket, process
 * IDs and battery level through logInfo.
 */
package logging

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import filelog.FileLogConfig
import app.firebase.FirebaseTokenProvider
import logging.LoggerRegistry
import app.scheduling.TaskSchedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object DeviceLogger {
    /** Callers reach the logger as `DeviceLogger.instance` too. */
    val instance: DeviceLogger get() = this

    /**
     * Becomes true once setupFileLogger has run, so later calls skip the handler and file-log
     * installation.
     */
    private val initialized = AtomicBoolean(false)

    private val tag = DeviceLogger::class.java.simpleName

    fun logDeviceState(context: Context) {
        logStandbyBucket(context)
        logProcessIds(context)
        logBatteryLevel(context)
    }

    fun logError(context: Context?, message: String, exception: Throwable) {
        // Only queues the work; the captured context, message and exception are logged when the
        // scheduler runs the callback.
        TaskSchedulers.logScheduler.postCallback({ logErrorNow(context, message, exception) }, null)
    }

    fun logInfo(context: Context?, message: String) {
        TaskSchedulers.logScheduler.postCallback({ logInfoNow(context, message) }, null)
    }

    private fun logErrorNow(context: Context?, message: String, exception: Throwable) {
        // With a null context the file logger is not set up, but the message still reaches the
        // other sinks.
        context?.let { setupFileLogger(it) }
        FirebaseTokenProvider.log(context, "$tag: $message")
        FirebaseTokenProvider.recordException(context, exception)
        LoggerRegistry.withTag(tag).error(exception, message)
        Log.e(tag, message, exception)
    }

    private fun setupFileLogger(context: Context) {
        if (!initialized.get()) {
            // The handler keeps the application context rather than the caller's context.
            val appContext = context.applicationContext
            // Crashes are logged before the process is killed.
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                handleUncaughtException(appContext, thread, e)
            }

            try {
                val processId = Process.myPid()
                // Fallback used when the PID is not among the running processes; PID 1234 gives
                // logs_process_1234.
                var processName = "logs_process_$processId"
                val am = ContextCompat.getSystemService(context, ActivityManager::class.java)
                // A null ActivityManager gives an empty list, which leaves the fallback name in
                // place.
                val runningProcesses = am?.runningAppProcesses ?: listOf()
                for (process in runningProcesses) {
                    if (process.pid == processId) {
                        processName = process.processName
                    }
                }

                // One log directory per process.
                val logPath =
                    File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), processName)
                if (!logPath.exists()) {
                    // Logs whether mkdirs succeeded; setup goes on either way.
                    logInfo(context, "Log directory: ${logPath.mkdirs()}")
                }

                // Passes the builder a 5-file limit, a 5,242,880-byte (5 MiB) size limit,
                // compression, the log extension and DEBUG level.
                val logConfig =
                    FileLogConfig.Builder()
                        .directory(logPath)
                        .maxFiles(5)
                        .compress(true)
                        .extension("log")
                        .level(Log.DEBUG)
                        .maxFileSize(5242880)
                        .build()

                val logTreeInstaller = LoggerRegistry.LogTreeInstaller()
                LoggerRegistry.install(logTreeInstaller, logConfig)
            } catch (e: IOException) {
                // Only IOException is caught, and it is reported through the queued logError path.
                logError(context, "Could not initialize file logger", e)
            }

            // Set even after an IOException, so a failed file-log setup is not tried again.
            initialized.set(true)
        }
    }

    private fun handleUncaughtException(context: Context?, thread: Thread, e: Throwable) {
        // Logs synchronously instead of queuing, because the process is ended on the next lines.
        logErrorNow(context, "\n\nThread(" + thread.name + "): got an unCaught exception", e)
        // killProcess and then exitProcess(1) stop the process once the crash is logged.
        Process.killProcess(Process.myPid())
        exitProcess(1)
    }

    private fun logInfoNow(context: Context?, message: String) {
        context?.let { setupFileLogger(it) }
        FirebaseTokenProvider.log(context, "$tag: $message")
        LoggerRegistry.withTag(tag).info(message)
        Log.i(tag, message)
    }

    fun logStandbyBucket(context: Context) {
        val androidVersion = Build.VERSION.SDK_INT
        // Buckets are read only on API 30 (R) and newer; older versions log the SDK level instead.
        if (androidVersion >= Build.VERSION_CODES.R) {
            try {
                val usageStatsManager =
                    ContextCompat.getSystemService(context, UsageStatsManager::class.java)
                // A null manager gives null, which falls to the else branch.
                val appStandbyBucket = usageStatsManager?.appStandbyBucket
                when (appStandbyBucket) {
                    UsageStatsManager.STANDBY_BUCKET_FREQUENT ->
                        logInfo(context, "APP_STANDBY_BUCKET: FREQUENT")
                    UsageStatsManager.STANDBY_BUCKET_RARE ->
                        logInfo(context, "APP_STANDBY_BUCKET: RARE")
                    UsageStatsManager.STANDBY_BUCKET_WORKING_SET ->
                        logInfo(context, "APP_STANDBY_BUCKET: WORKING_SET")
                    UsageStatsManager.STANDBY_BUCKET_ACTIVE ->
                        logInfo(context, "APP_STANDBY_BUCKET: ACTIVE")
                    UsageStatsManager.STANDBY_BUCKET_RESTRICTED ->
                        logInfo(context, "APP_STANDBY_BUCKET: RESTRICTED")
                    else -> logInfo(context, "Could not get app stand by bucket")
                }
            } catch (e: Exception) {
                logError(context, "Could not get app stand by bucket", e)
            }
        } else {
            logInfo(context, "Standby bucket not available on Android $androidVersion")
        }
    }

    private fun logBatteryLevel(context: Context) {
        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // This property is the remaining charge as a percentage, so a value of 87 is logged as
            // "Battery level: 87%".
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            logInfo(context, "Battery level: $level%")
        } catch (e: Exception) {
            logError(context, "Could not log battery level", e)
        }
    }

    private fun logProcessIds(context: Context) {
        try {
            // Each ID is queued as its own info message.
            logInfo(context, "PID: " + Process.myPid())
            logInfo(context, "UID: " + Process.myUid())
        } catch (e: Exception) {
            logError(context, "Could not log process IDs", e)
        }
    }
}
