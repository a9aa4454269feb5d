package app.scheduling

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import logging.DeviceLogger
import java.util.concurrent.ExecutionException

internal object WorkTagChecker {
    private fun isRunning(workInfo: WorkInfo): Boolean =
        workInfo.state == WorkInfo.State.RUNNING

    // True when there is at least one work for the tag and every one of them is running.
    @Throws(InterruptedException::class, ExecutionException::class)
    internal fun hasRunningWork(workManager: WorkManager, context: Context, tag: String): Boolean {
        // get() blocks the calling thread until the query result is ready, so this must not be called
        // on the main thread.
        val workInfos = workManager.getWorkInfos(WorkQuery.fromTags(tag))
            .get()

        if (workInfos.isEmpty()) return false

        // all() stops at the first work that is not running, so works after it are not logged.
        return workInfos.all { workInfo ->
            DeviceLogger.logInfo(context, "$tag ${workInfo.id} STATE: ${workInfo.state.name}")
            isRunning(workInfo)
        }
    }

    /**
     * SUCCEEDED counts as active, so finished work still keeps the result true. FAILED, BLOCKED and
     * CANCELLED make it false.
     */
    private fun isActiveState(workInfo: WorkInfo): Boolean = workInfo.state in arrayOf(
        WorkInfo.State.ENQUEUED,
        WorkInfo.State.RUNNING,
        WorkInfo.State.SUCCEEDED
    )

    // True when there is at least one work for the tag and every one of them is enqueued, running or succeeded.
    internal fun hasActiveWork(workManager: WorkManager, context: Context, tag: String): Boolean {
        // This also blocks on get(). Unlike hasRunningWork it declares no @Throws, so Java callers are
        // not forced to handle get()'s exceptions.
        val workInfos = workManager.getWorkInfos(WorkQuery.fromTags(tag))
            .get()

        if (workInfos.isEmpty()) return false

        return workInfos.all { workInfo ->
            DeviceLogger.logInfo(context, "$tag ${workInfo.id} STATE: ${workInfo.state.name}")
            isActiveState(workInfo)
        }
    }
}
