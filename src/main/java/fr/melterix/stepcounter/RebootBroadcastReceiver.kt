/*
 * Handles the boot completed broadcast by writing the cached step data back to the repository with
 * the reboot count set to today's steps. onReceive checks the action, then reads and rewrites the
 * cache on a background coroutine. Any other action is only logged.
 */
package fr.melterix.stepcounter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.steps.StepCounterCacheData
import app.steps.StepCounterRepository
import app.stepstate.CoroutineDispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.StepCounterLogger

class RebootBroadcastReceiver : BroadcastReceiver() {

    private fun log(context: Context, message: String, e: Throwable? = null) = StepCounterLogger.log(
        context,
        "RebootBroadcastReceiver",
        message,
        e,
    )

    override fun onReceive(context: Context, intent: Intent) {
        // A null action does not match and falls through to the logging branch.
        if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            log(context, "Reboot notified, scheduling step count strategy resolution...")

            val cacheRepository = StepCounterRepository(context)
            // goAsync keeps the broadcast alive after onReceive returns. finish is called once the
            // cache work ends, whether or not a cache was found.
            val pendingResult = goAsync()

            GlobalScope.launch(CoroutineDispatchers.background()) {
                withContext(CoroutineDispatchers.background()) {
                    val stepCache = cacheRepository.getStepCache()
                    if (stepCache == null) {
                        // With no cache there is nothing to carry over, so only an error entry is
                        // logged.
                        log(context, "no cache data found", Exception("RebootBroadcastReceiver_ERROR"))
                    } else {
                        saveStepCountAfterReboot(context, cacheRepository, stepCache)
                    }
                    pendingResult.finish()
                }
            }
        } else {
            log(context, "Invalid intent. (action: ${intent.action})")
        }
    }

    private suspend fun saveStepCountAfterReboot(
        context: Context,
        cacheRepository: StepCounterRepository,
        stepCache: StepCounterCacheData,
    ) {
        log(
            context,
            "saving reboot step count for today : ${stepCache.todayStepCount} (current cache: updatedAt=${stepCache.updatedAt}, stepCountSinceBoot=${stepCache.stepCountSinceBoot}, stepCountAtStartOfDay=${stepCache.stepCountAtStartOfDay}, todayStepCount=${stepCache.todayStepCount}, stepCountAtTodayReboot=${stepCache.stepCountAtTodayReboot})",
        )
        // Every field is written back unchanged except stepCountAtTodayReboot, which takes
        // todayStepCount: a cache with todayStepCount 4200 is saved with stepCountAtTodayReboot
        // 4200.
        cacheRepository.saveStepCache(
            stepCountSinceBoot = stepCache.stepCountSinceBoot,
            stepCountAtStartOfDay = stepCache.stepCountAtStartOfDay,
            todayStepCount = stepCache.todayStepCount,
            stepCountAtTodayReboot = stepCache.todayStepCount,
        )
    }
}
