/*
 * Runs a periodic WorkManager job that reads the steps since boot from the sensor and updates the
 * cached step data with them. The companion schedules, cancels and inspects the work through a
 * shared tag and a unique name. doWork loads the cache and waits up to a timeout for one sensor
 * reading. It then lets RebootStepCalculator choose a strategy, which AndroidStepCounter applies
 * to the cache. A missing cache or a timed-out reading makes the run retry.
 */
package fr.melterix.stepcounter

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.steps.StepCounterRepository
import app.steps.StepRepository
import app.stepcounter.AndroidStepCounter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import logging.StepCounterLogger
import app.steps.StepCounter
import app.steps.StepListenerBase
import state.RebootStepCalculator
import java.util.concurrent.TimeUnit

class StepCounterResetTask(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    companion object {

        fun cancelTask(context: Context) {
            // Matches the tag added in buildPeriodicRequest, so it cancels the periodic work
            // scheduled here.
            WorkManager.getInstance(context).cancelAllWorkByTag("StepCounterResetTask")
        }

        /**
         * Repeats every 30 minutes with a 10 minute flex window. The timeout, in seconds, is
         * stored in the input data only when given; otherwise doWork uses its default.
         */
        fun buildPeriodicRequest(timeout: Long?) = PeriodicWorkRequest.Builder(
            StepCounterResetTask::class.java,
            30, TimeUnit.MINUTES,
            10, TimeUnit.MINUTES,
        ).addTag("StepCounterResetTask").also { workRequestBuilder ->
            if (timeout != null) {
                Data.Builder().putLong("StepsFetchTimeout", timeout).build().also { inputData ->
                    workRequestBuilder.setInputData(inputData)
                }
            }
        }.build()

        /**
         * Blocks on the WorkManager query. Returns false when no work has the tag, or when any
         * entry is in a state other than enqueued, running or succeeded; otherwise returns true.
         */
        fun isTaskRunning(context: Context): Boolean {
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosByTag("StepCounterResetTask")
                .get()

            if (workInfos.isEmpty()) return false

            for (workInfo in workInfos) {

                StepCounterLogger.logWithDefaultTag(
                    context,
                    message = "StepCounterResetTask ${workInfo.id} STATE: ${workInfo.state.name}",
                )

                when (workInfo.state) {
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING,
                    WorkInfo.State.SUCCEEDED,
                    -> {
                    }

                    else -> return false
                }
            }
            return true
        }

        fun schedulePeriodicTask(
            context: Context,
            timeout: Long? = null,
        ) {
            // The unique name with the UPDATE policy means rescheduling updates the existing
            // periodic work instead of adding a second one.
            buildPeriodicRequest(timeout).also {
                WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork(
                        "periodic_StepCounterResetTask",
                        ExistingPeriodicWorkPolicy.UPDATE,
                        it,
                    )
                StepCounterLogger.logWithDefaultTag(context, message = "planned periodic StepCounterResetTask")
            }
        }
    }

    private var cacheRepository: StepRepository = StepCounterRepository(appContext)
    var stepSensor: StepListenerBase = StepCounter(appContext)
        private set

    override suspend fun doWork(): Result {
        logError("doWork")

        val cache = cacheRepository.getStepCache() ?: run {
            logError("no cache data found", Exception("StepCounterResetTask_ERROR"))
            return Result.retry()
        }

        // The default is 5 minutes expressed in seconds, 300, which getCurrentStepCountSinceBoot
        // turns into 300000 ms.
        val timeout = inputData.getLong("StepsFetchTimeout", TimeUnit.MINUTES.toSeconds(5))

        val steps = getCurrentStepCountSinceBoot(timeout)
        if (steps == null) {
            return Result.retry()
        }

        AndroidStepCounter(applicationContext, cacheRepository).also {
            // The strategy depends on both the cached data and the fresh reading. updateCacheData
            // writes the result through the same repository this worker read from.
            RebootStepCalculator.strategyFor(cache, steps).also { state ->
                it.updateCacheData(steps, state, cache)
            }
        }

        return Result.success()
    }

    /**
     * Supplies the notification shown if WorkManager runs this worker in the foreground, under the
     * fixed id from NotificationHelper.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationHelper.buildNotification(applicationContext)
        val foregroundInfo = ForegroundInfo(NotificationHelper.notificationId, notification)
        return foregroundInfo
    }

    private suspend fun getCurrentStepCountSinceBoot(timeout: Long): Int? {
        var steps: Int? = null

        try {
            // Only the first reading is used, because completing an already completed deferred has
            // no effect. If no reading arrives in time, the block yields null and steps stays
            // null.
            withTimeoutOrNull(TimeUnit.SECONDS.toMillis(timeout)) {
                val deferred = CompletableDeferred<Int>()
                stepSensor.startListening {
                    deferred.complete(it)
                }
                deferred.await()
            }.apply {
                steps = this
            }
        } finally {
            // Runs on success, timeout and cancellation, so the listener is never left registered.
            stepSensor.stopListening()
        }

        return steps
    }

    private fun logError(message: String, e: Throwable? = null) = StepCounterLogger.log(
        context = applicationContext,
        tag = "StepCounterResetTask",
        message = message,
        e = e,
    )
}
