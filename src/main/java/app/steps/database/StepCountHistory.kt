package app.steps.database

/**
 * One past day: its step count and its last cache update (StepCounterLogger.dateFormat), which
 * Dart receives as dateTime.
 */
data class StepCountHistory(val stepCount: Int, val date: String)
