package app.steps

/**
 * This snapshot of the step counters is stored as one serialized string under
 * "step_counter_cache". saveStepCache writes all fields together and stamps updatedAt.
 */
data class StepCounterCacheData(
    /**
     * When this cached data was updated, formatted with the logger's date format.
     */
    val updatedAt: String,
    /**
     * The step count since device boot.
     */
    val stepCountSinceBoot: Int,
    /**
     * The step count at the start of the current day.
     */
    val stepCountAtStartOfDay: Int,
    /**
     * The previously cached step count data for today's step count.
     */
    val todayStepCount: Int,
    /**
     * The step count at today's device reboot.
     */
    val stepCountAtTodayReboot: Int

)
