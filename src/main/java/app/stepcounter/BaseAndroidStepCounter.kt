/*
 * Connects a step counter to a shared listener source and saves daily counts through a repository.
 * configure first removes any earlier listener, then adds the new one on the main dispatcher if
 * isAvailable is true, and warns when boot permission is missing. stopListening removes that same
 * stored listener, so the callback field is the state the two methods share. updateCacheData turns
 * a StepState into one saveStepCache write: it archives the previous day's total when the day
 * changes and uses RebootStepCalculator after a reboot. History reads and deletes go straight to
 * the repository.
 */
package app.stepcounter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.steps.StepCounterCacheData
import app.steps.StepRepository
import app.steps.database.StepCountHistory
import app.stepstate.StepCounterRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.StepCounterLogger
import state.DayChangedState
import state.DayProgressState
import state.NewDayState
import state.RebootState
import state.RebootStepCalculator
import state.StepState
import stepcounter.StepCounterApi

abstract class BaseAndroidStepCounter(
    private val context: Context,
    private val repository: StepRepository
) : StepCounterApi {

    /**
     * Holds the function last passed to addListener, so the same reference can later be given to
     * removeListener.
     */
    private var callback: ((Int) -> Unit)? = null

    // ------------------------------------------------------------
    // BOOT PERMISSION CHECK
    // ------------------------------------------------------------
    private fun checkRebootPermission() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED
        if (granted.not()) {
            // The missing permission is only logged; configure still finishes normally.
            log("Missing RECEIVE_BOOT_COMPLETED permission", Exception("MISSING_REBOOT_PERMISSION"))
        }
    }

    override suspend fun configure(onStepChanged: (Int) -> Unit) {
        // Removing the earlier listener first keeps repeated configure calls from leaving more
        // than one listener registered.
        val previousCallback = callback
        if(previousCallback != null) {
            withContext(Dispatchers.Main) {
                StepCounterRegistry.stepCountSource().removeListener(previousCallback)
            }
        }
        log("Called configure with callback $onStepChanged")
        // When the feature is unavailable, the method returns before any listener is added.
        if (!isAvailable()) {
            log("STEP COUNTER FEATURE NOT AVAILABLE ON THIS DEVICE")
            return
        }

        // Both adding and removing listeners run on the main dispatcher, here and in
        // stopListening.
        withContext(Dispatchers.Main) {
            StepCounterRegistry.stepCountSource().addListener(onStepChanged)
        }
        callback = onStepChanged

        log("Callback settled with callback $onStepChanged")
        checkRebootPermission()
    }

    // ------------------------------------------------------------
    // DELEGATED DATA ACCESS
    // ------------------------------------------------------------
    override suspend fun deleteHistory(start: Long, end: Long?) {
        // Just delegate
        repository.deleteHistory(start, end)
    }

    override suspend fun getStepCountHistory(from: Long, until: Long): List<StepCountHistory> {
        return repository.getFootstepHistory(from, until)
    }

    // ------------------------------------------------------------
    // LOGGING
    // ------------------------------------------------------------
    protected abstract fun getLogTag(): String

    /**
     * Every message is tagged with the subclass's getLogTag value; a non-null error is passed
     * along with it.
     */
    protected fun log(message: String, error: Throwable? = null) {
        StepCounterLogger.log(context, getLogTag(), message, error)
    }

    // ------------------------------------------------------------
    // CLEANUP
    // ------------------------------------------------------------
    override suspend fun stopListening() {
        // Remove callback from registry
        val currentCallback = callback
        if (currentCallback != null) {
            withContext(Dispatchers.Main) {
                StepCounterRegistry.stepCountSource().removeListener(currentCallback)
            }
        }
        // The field is cleared even when it was already null, so a second stopListening call
        // removes nothing.
        callback = null
    }

    /**
     * Updates the step counter cache with current step data.
     */
    suspend fun updateCacheData(currentStepCount: Int, stepState: StepState, cached: StepCounterCacheData?) {
        // Every branch passes -1 as the fourth saveStepCache argument except RebootState, which
        // passes the value from RebootStepCalculator.
        when(stepState) {
            // The current reading goes in both the first and second positions. Other branches put
            // cached.stepCountAtStartOfDay in the second, so a reading of 5000 here makes 5000 the
            // new day's starting value.
            NewDayState -> {
                log("saving new day to cache...")
                repository.saveStepCache(
                    currentStepCount,
                    currentStepCount,
                    stepState.stepCount(),
                    -1
                )
            }
            DayChangedState -> {
                if(cached != null) {
                    log("day has changed compared to cached data, " +
                            "saving new StepCountHistory entry for ${cached.updatedAt} with step count: ${cached.todayStepCount}...")
                    // The entry is built from the cached values before saveStepCache below
                    // overwrites them, so this order keeps the previous day's total from being
                    // lost.
                    repository.addFootStepHistory(
                        listOf(
                            StepCountHistory(cached.todayStepCount, cached.updatedAt)
                        )
                    )
                } else {
                    // Unlike the reboot and progress branches, a missing cache here does not
                    // return. The new-day cache is still saved.
                    log("start new day but no cache data..Should be investigated.", IllegalStateException("${getLogTag()}_ERROR"))
                }

                log("saving new day to cache...")
                repository.saveStepCache(
                    currentStepCount,
                    currentStepCount,
                    stepState.stepCount(),
                    -1
                )
            }
            is RebootState -> {
                if(cached != null) {
                    // Use RebootStepCalculator to calculate today's step count
                    val newDayStepCount = RebootStepCalculator.calculateTodayStepCount(cached, currentStepCount)

                    log("saving reboot step count for today : $newDayStepCount " +
                        "(current cache: updatedAt=${cached.updatedAt}, stepCountSinceBoot=${cached.stepCountSinceBoot}, " +
                        "stepCountAtStartOfDay=${cached.stepCountAtStartOfDay}, todayStepCount=${cached.todayStepCount}, " +
                        "stepCountAtTodayReboot=${cached.stepCountAtTodayReboot})")
                    // The start-of-day value comes from the cache rather than the current reading,
                    // so the day's starting point is kept across the reboot.
                    repository.saveStepCache(
                        currentStepCount,
                        cached.stepCountAtStartOfDay,
                        stepState.stepCount(),
                        newDayStepCount
                    )
                } else {
                    log("after reboot but no cache data..aborting cache update.", IllegalStateException("${getLogTag()}_ERROR"))
                    // Returning early skips the write and also skips the final "done updating
                    // cache" log.
                    return
                }
            }
            is DayProgressState -> {
                if(cached != null) {
                    log("saving day progress...")
                    // Day progress stores the new reading but keeps the cached start-of-day value
                    // unchanged.
                    repository.saveStepCache(
                        currentStepCount,
                        cached.stepCountAtStartOfDay,
                        stepState.stepCount(),
                        -1
                    )
                } else {
                    log("continuing day but no cache data..aborting cache update.", IllegalStateException("${getLogTag()}_ERROR"))
                    return
                }
            }
        }
        log("done updating cache.")
    }

    companion object
}
