/*
 * Holds the shared executors used by the scheduling code and detects whether a process matching a
 * name fragment is alive. The thread pool and both handler threads are created and started once,
 * when the object is first used. Process detection reads the running app processes from
 * ActivityManager, copies them into RunningProcess values and matches them by name.
 */
package app.scheduling

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import androidx.core.content.ContextCompat
import logging.DeviceLogger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object TaskSchedulers {

    /**
     * One shared instance, so its stack trace points at this object's initialization, not at the
     * place where it is thrown.
     */
    @JvmField
    internal val missingPermissionsException = Exception(
        "MISSING_PERMISSIONS"
    )

    /**
     * One thread per reported CPU core, so with four cores up to four scheduled tasks run at once.
     */
    internal val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(
        Runtime.getRuntime().availableProcessors(), BackgroundThreadFactory()
    )

    /**
     * Each HandlerThread runs its own looper, so location and log callbacks are serialized
     * separately and a slow callback in one queue does not delay the other.
     */
    internal val locationScheduler: TaskRunner =
        HandlerExecutor(
            Handler(
                HandlerThread(
                    "acme_sdk_scheduler",
                    Process.THREAD_PRIORITY_BACKGROUND
                ).apply { start() }.looper
            )
        )

    internal val logScheduler: TaskRunner =
        HandlerExecutor(
                Handler(
                    HandlerThread(
                        "acme_sdk_log_scheduler",
                        Process.THREAD_PRIORITY_BACKGROUND
                    ).apply { start() }.looper
                )
        )

    internal fun isProcessRunning(
        context: Context,
        processName: String,
        runningProcesses: List<RunningProcess>
    ): Boolean {
        for (process in runningProcesses) {
            // The first process whose name contains the fragment decides the result, and later
            // matches are ignored.
            if (process.name.contains(processName)) {
                DeviceLogger.instance.logInfo(context, "Found process($processName) as $process")
                val isRunning = when {
                    // Lower importance values mean more important, so the process counts as
                    // running only when it ranks above cached or background.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                    else -> process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                }
                DeviceLogger.instance.logInfo(
                    context,
                    "Process(${process.name}) seems to be ${if (isRunning) "valid, Meaning trip is in progress." else "invalid, Meaning trip is not in progress."}"
                )
                return isRunning
            }
        }
        DeviceLogger.instance.logInfo(
            context,
            "Did not found process($processName)\nMeaning trip is not in progress."
        )
        return false
    }

    internal fun isTripServiceRunning(context: Context): Boolean {
        val runningProcesses = ContextCompat
            .getSystemService(context, ActivityManager::class.java)
            ?.let { manager ->
                manager.runningAppProcesses.map {
                    RunningProcess(
                        it.processName,
                        it.pid,
                        it.uid,
                        it.importance,
                        it.importanceReasonCode,
                        it.importanceReasonPid,
                        it.importanceReasonComponent
                    )
                }
            } ?: return false
        return isProcessRunning(context, ":melterix_motion", runningProcesses)
    }
}
