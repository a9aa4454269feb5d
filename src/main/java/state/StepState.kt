/*
 * Classifies a since-boot step sensor reading against the cached state into four cases, and each
 * case answers today's step count. The two day-start objects answer 0, while the reboot and
 * progress cases return the count their creator worked out. DayChangedState.isNewDay parses the
 * cache's updatedAt with the logger's date format and compares its local date with today's.
 */
package state

import app.steps.StepCounterCacheData
import logging.StepCounterLogger
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * What a since-boot reading of the step counter sensor means for today, as RebootStepCalculator
 * finds it from the cache. BaseAndroidStepCounter.updateCacheData stores each one.
 */
sealed class StepState {
    /** Today's step count once this reading is taken into account. */
    abstract fun stepCount(): Int
}

/** No cache yet: the day starts from this reading. */
data object NewDayState : StepState() {
    override fun stepCount(): Int = 0
}

/**
 * The cache is of an earlier day: that day goes to the history and today starts from this
 * reading. Returned only on a day change.
 */
data object DayChangedState : StepState() {
    override fun stepCount(): Int = 0

    /** True when the cache was last updated on another day than today (default time zone). */
    fun isNewDay(cached: StepCounterCacheData): Boolean =
        DateTime.parse(cached.updatedAt, StepCounterLogger.dateFormat).toLocalDate() != LocalDate.now()
}

/** The device rebooted since the cached reading of today: the steps before it stay in today's count. */
data class RebootState(val todayStepCount: Int) : StepState() {
    override fun stepCount(): Int = todayStepCount
}

/** A later reading of the cached day. */
data class DayProgressState(val todayStepCount: Int) : StepState() {
    /**
     * Passes the count through unchanged, as RebootState does; the two classes differ only in
     * which case was chosen.
     */
    override fun stepCount(): Int = todayStepCount
}
