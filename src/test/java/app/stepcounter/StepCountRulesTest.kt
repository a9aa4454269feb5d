/*
 * Checks RebootStepCalculator.strategyFor, which picks a state from the cached counts and a new
 * since-boot reading. It also checks how StepCounterRepository stores history rows, reads them by
 * range and deletes them. The cache helper stamps updatedAt with the same date format the code
 * parses. The history test writes four rows around one day, then narrows them with reads and
 * deletes.
 */
package app.stepcounter

import app.steps.StepCounterCacheData
import app.steps.StepCounterRepository
import app.steps.database.StepCountHistory
import app.steps.database.StepHistoryDatabase
import kotlinx.coroutines.runBlocking
import logging.StepCounterLogger
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import state.DayChangedState
import state.DayProgressState
import state.NewDayState
import state.RebootState
import state.RebootStepCalculator

/** The rules that turn since-boot readings into today's count, and the history's date ranges. */
@RunWith(RobolectricTestRunner::class)
class StepCountRulesTest {

    /**
     * Fixes 1000 as the third field. atReboot is -1 where no reboot count is stored, matching the
     * other callers.
     */
    private fun cache(updatedAt: DateTime, sinceBoot: Int, today: Int, atReboot: Int) =
        StepCounterCacheData(StepCounterLogger.dateFormat.print(updatedAt), sinceBoot, 1000, today, atReboot)

    @Test
    fun readingsBecomeNewDaySameDayRebootOrProgress() {
        val now = DateTime.now()
        // With no cache at all the answer is NewDayState whatever the reading. A cache stamped
        // yesterday gives DayChangedState.
        assertEquals(NewDayState, RebootStepCalculator.strategyFor(null, 500))
        assertEquals(DayChangedState, RebootStepCalculator.strategyFor(cache(now.minusDays(1), 5000, 4000, -1), 5100))
        // Same day and a higher reading: 4000 + (5100 − 5000) = 4100.
        assertEquals(DayProgressState(4100), RebootStepCalculator.strategyFor(cache(now, 5000, 4000, -1), 5100))
        // A lower since-boot count is a reboot: it adds to the count stored at the reboot, else to the cached one.
        assertEquals(RebootState(4230), RebootStepCalculator.strategyFor(cache(now, 5000, 4000, 4200), 30))
        // With a stored reboot count the base is 4200, so 4200 + 30 = 4230. With -1 it is the
        // cached 4000, so 4000 + 30 = 4030. The follow-up reading then adds 80 − 30 = 50 to 4230,
        // giving 4280.
        assertEquals(RebootState(4030), RebootStepCalculator.strategyFor(cache(now, 5000, 4000, -1), 30))
        // After the reboot reading, later readings add to today's count.
        assertEquals(DayProgressState(4280), RebootStepCalculator.strategyFor(cache(now, 30, 4230, -1), 80))
    }

    @Test
    fun historyRangesKeepWholeDaysAndDeleteFromStart() = runBlocking {
        // Clears the static dao through reflection so the repository does not reuse a DAO opened
        // in an earlier test.
        StepHistoryDatabase::class.java.getDeclaredField("dao").apply { isAccessible = true }.set(null, null)
        val repository = StepCounterRepository(RuntimeEnvironment.getApplication())
        // The four rows sit one millisecond before the day, at its start, at 23:59:59.500 on the
        // next day, and at the start of the day after. Each row's step count is its index, 0 to 3.
        val day = DateTime.now().minusDays(10).withTimeAtStartOfDay()
        val times = listOf(day.minusMillis(1), day, day.plusDays(1).withTime(23, 59, 59, 500), day.plusDays(2))
        repository.addFootStepHistory(times.mapIndexed { i, t -> StepCountHistory(i, StepCounterLogger.dateFormat.print(t)) })

        fun counts(list: List<StepCountHistory>) = list.map { it.stepCount }.sorted()
        // The range runs from noon of the day to noon of the next, yet rows 1 and 2 both come
        // back: the start-of-day row is before the start and the late row is after the end. Rows 0
        // and 3 fall on days outside the range.
        assertEquals(listOf(1, 2), counts(repository.getFootstepHistory(day.plusHours(12).millis, day.plusHours(36).millis)))
        // A null end deletes from the next day onward, removing rows 2 and 3 and leaving 0 and 1.
        repository.deleteHistory(day.plusDays(1).millis, null)
        assertEquals(listOf(0, 1), counts(repository.getFootstepHistory(0, day.plusDays(5).millis)))
        // Ending at exactly day.millis still removes row 1, which sits at that instant, along with
        // row 0 before it.
        repository.deleteHistory(0, day.millis)
        assertEquals(emptyList<Int>(), counts(repository.getFootstepHistory(0, day.plusDays(5).millis)))
    }
}
