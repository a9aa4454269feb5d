/*
 * Lists the suspend calls a step counter must offer: configure registers a callback for step
 * changes, history is read or deleted over time ranges, and stopListening ends updates;
 * isAvailable is the one non-suspending query.
 */
package stepcounter

import app.steps.database.StepCountHistory

/**
 * What the step counter plugin asks of a step counter (BaseAndroidStepCounter on Android).
 * Named apart from the sensor listener app.steps.StepCounter.
 */
interface StepCounterApi {
    suspend fun configure(onStepChanged: (Int) -> Unit)

    /** Deletes the history from start to end (ms); a null end deletes everything after start. */
    suspend fun deleteHistory(start: Long, end: Long?)

    suspend fun getStepCountHistory(from: Long, until: Long): List<StepCountHistory>

    suspend fun stopListening()

    fun isAvailable(): Boolean
}
