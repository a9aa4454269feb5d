/*
 * Declares the suspending storage calls of the step counter: reading, adding and deleting past-day
 * rows between two bounds, and saving or reading the four counters of the day cache.
 */
package app.steps

import app.steps.database.StepCountHistory

/**
 * The step counter's storage: the day cache (StepCounterCacheData) and the history of past days.
 */
interface StepRepository {
    suspend fun getFootstepHistory(start: Long, end: Long): List<StepCountHistory>

    suspend fun addFootStepHistory(history: List<StepCountHistory>)

    suspend fun saveStepCache(
        stepCountSinceBoot: Int,
        stepCountAtStartOfDay: Int,
        todayStepCount: Int,
        stepCountAtTodayReboot: Int
    )

    suspend fun getStepCache(): StepCounterCacheData?

    suspend fun deleteHistory(start: Long, end: Long?)
}
