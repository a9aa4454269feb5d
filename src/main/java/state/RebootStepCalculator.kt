/*
 * Chooses the step state for a since-boot sensor reading by comparing it with the cached one. The
 * cases are no cache, a new day, a reboot, or ordinary progress, and the last two carry today's
 * count.
 */
package state

import app.steps.StepCounterCacheData

/**
 * Turns a since-boot reading of the step counter sensor into a StepState, from the cache of the
 * last reading.
 */
object RebootStepCalculator {

    /**
     * The new-day check comes before the reboot check, so a reboot on a new day gives
     * DayChangedState with no count.
     */
    fun strategyFor(cached: StepCounterCacheData?, stepCountSinceBoot: Int): StepState = when {
        cached == null -> NewDayState
        DayChangedState.isNewDay(cached) -> DayChangedState
        stepCountSinceBoot < cached.stepCountSinceBoot -> RebootState(calculateTodayStepCount(cached, stepCountSinceBoot))
        else -> DayProgressState(calculateTodayStepCount(cached, stepCountSinceBoot))
    }

    /**
     * Today's count for a reading of the cached day. A since-boot count below the cached one means
     * the device rebooted: the new count adds to today's count at the reboot (stored by
     * RebootBroadcastReceiver, else the last cached count). Otherwise the steps taken since the
     * cached reading add to the cached count.
     */
    fun calculateTodayStepCount(cached: StepCounterCacheData, stepCountSinceBoot: Int): Int =
        if (stepCountSinceBoot < cached.stepCountSinceBoot) {
            // A negative stored count marks it as unset. Example: 5000 stored at reboot and a
            // reading of 120 give 5120.
            val countAtReboot =
                if (cached.stepCountAtTodayReboot >= 0) cached.stepCountAtTodayReboot else cached.todayStepCount
            countAtReboot + stepCountSinceBoot
        } else {
            // Example: cached 3000 today at since-boot 10000 and a reading of 10250 give 3000 +
            // 10250 - 10000 = 3250.
            cached.todayStepCount + stepCountSinceBoot - cached.stepCountSinceBoot
        }
}
