/*
 * Starts and stops step counting from the device's step counter sensor and publishes counts to the
 * shared state in StepCounterRegistry. Starting checks for the sensor feature and the started
 * flag, then publishes a cached count, attaches the sensor, starts a polling timer and finally
 * sets the flag. Each sensor reading is turned into a count by a strategy from
 * RebootStepCalculator, which also updates the repository cache. Stopping detaches the sensor,
 * cancels the timer and clears the flag, reversing the start.
 */
package app.stepcounter

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorManager
import app.stepstate.CoroutineDispatchers
import app.stepstate.StepCounterRegistry
import app.steps.StepRepository
import app.steps.StepCounter
import app.steps.StepListenerBase
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import state.DayChangedState
import state.RebootStepCalculator

class AndroidStepCounter(private val context: Context, private val repository: StepRepository) : BaseAndroidStepCounter(context, repository) {
    private val counterName = "AndroidStepCounter"
    private val cacheLock = Mutex()

    /**
     * Checks only whether the device declares a step counter sensor, not whether the sensor is
     * currently working.
     */
    override fun isAvailable(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
    }

    fun isStepCountingStarted(): Boolean {
        // A flag that has never been set reads as null and counts as not started.
        return StepCounterRegistry.startedState().value ?: false
    }

    override fun getLogTag(): String =
        counterName

    suspend fun startListening() {
        log("Start listening for step counting called")

        if (!isAvailable()) {
            log("STEP COUNTER FEATURE NOT AVAILABLE ON THIS DEVICE")
            return
        }

        if (isStepCountingStarted()) {
            log("step counting already started")
            return
        }

        log("should start step counting")

        // Publishes a count before the first sensor reading arrives, so observers see a value
        // straight away.
        notifyCachedStepsSinceBootIfFound()
        beginListening()
        scheduleStepPolling()

        withContext(CoroutineDispatchers.background()) {
            StepCounterRegistry.startedState().value = true
        }
    }

    override suspend fun stopListening() {
        log("Stop listening for step counting called")

        if (isAvailable()) {
            if (!isStepCountingStarted()) {
                log("step counting not started")
            } else {
                log("should stop step counting")

                stopCounter()
                cancelTimer()

                withContext(CoroutineDispatchers.background()) {
                    StepCounterRegistry.startedState().value = false
                }
            }
        } else {
            log("STEP COUNTER FEATURE NOT AVAILABLE ON THIS DEVICE")
        }

        // The base stop runs in every case, also when counting never started or the feature is
        // missing.
        super.stopListening()
    }

    private suspend fun notifyCachedStepsSinceBootIfFound() {
        val cachedData = repository.getStepCache()
        if (cachedData == null) {
            log("no cached step counter data")
        } else {
            log("found cached step counter data!")
            val isNewDay = DayChangedState.isNewDay(cachedData)
            // On a new day the cached count belongs to the previous day, so nothing is published
            // and the first sensor reading sets the count.
            if (isNewDay) {
                log("New day detected, skipping to let sensor give us an updated value and update footsteps history")
            } else {
                log("Using last known value for step count...")
                val lastStepCountSinceBoot = cachedData.todayStepCount

                val bg = CoroutineDispatchers.background()
                withContext(bg) {
                    log("steps count: $lastStepCountSinceBoot")

                    // A negative count is only logged and is still published on the next line.
                    if (lastStepCountSinceBoot < 0) {
                        log("unexpected count", Exception("NEGATIVE_COUNT_ERROR"))
                    }

                    StepCounterRegistry.stepCountState().value = lastStepCountSinceBoot
                }
            }
        }
    }

    private fun beginListening() {
        // A counter that is already held is reused, so a repeated start attaches the existing
        // counter instead of creating a second one.
        var counter = counterRef.get()
        if (counter == null) {
            counter = createCounter()
            counterRef.set(counter)
        }

        log("start listening to sensor...")
        // The sensor callback may arrive on a thread the code does not control, so onSensorData
        // only hands the work off.
        counter.startListening(::onSensorData)
    }

    private fun onSensorData(stepCountSinceBoot: Int) {
        log("onSensorData($stepCountSinceBoot)")

        // The coroutine is not tied to this instance, so a reading taken just before stopping can
        // still update the cache and count.
        GlobalScope.launch {
            val bg = CoroutineDispatchers.background()
            // One reading at a time reads and updates the cache, so none is lost to another.
            withContext(bg) {
                cacheLock.withLock {
                    val cachedData = repository.getStepCache()
                    // The strategy is chosen from the cached data and the new reading together,
                    // and the cache is updated with it before the count is read.
                    val strategy = RebootStepCalculator.strategyFor(cachedData, stepCountSinceBoot)
                    log("using strategy: $strategy")

                    updateCacheData(stepCountSinceBoot, strategy, cachedData)

                    val stepCount = strategy.stepCount()

                    log("steps count: $stepCount")

                    if (stepCount < 0) {
                        log(
                            "unexpected count",
                            Exception("NEGATIVE_COUNT_ERROR")
                        )
                    }

                    StepCounterRegistry.stepCountState().value = stepCount
                }
            }
        }
    }

    private fun scheduleStepPolling() {
        // Cancelling first means timerRef holds at most one timer, so repeated scheduling never
        // leaves an older timer running.
        cancelTimer()

        val timer = createTimer()
        timerRef.set(timer)

        // Re-emits the last known step count so observers get refreshed periodically
        val timerTask = object : TimerTask() {
            override fun run() {
                val stepsValue = StepCounterRegistry.stepCountState().value
                // A count that was never set is not re-emitted, so the timer never publishes null.
                if (stepsValue != null) {
                    StepCounterRegistry.stepCountState().value = stepsValue
                }
            }
        }

        // The first run is at 5000 ms and later runs are every 15000 ms, so the task runs at 5 s,
        // 20 s, 35 s and so on.
        val period = TimeUnit.SECONDS.toMillis(15)
        val delay = TimeUnit.SECONDS.toMillis(5)
        timer.scheduleAtFixedRate(timerTask, delay, period)
    }

    private fun stopCounter() {
        // Clearing the reference makes the next beginListening create a fresh counter.
        counterRef.get()?.stopListening()
        counterRef.set(null)
    }

    private fun cancelTimer() {
        val timer = timerRef.get()
        if (timer != null) {
            // timerRef is cleared only if both cancel and purge succeed; after a failure the
            // reference stays set.
            val result = runCatching {
                timer.cancel()
                timer.purge()
                timerRef.set(null)
            }

            if (result.isFailure) {
                val ex = result.exceptionOrNull()!!
                log("Could not stop timer (${ex.message})", ex)
            }
        }
    }

    private fun createTimer(): Timer {
        // A daemon timer thread does not keep the process alive on its own.
        return Timer(true)
    }

    private fun createCounter(): StepListenerBase {
        log("creating instance of ${StepCounter::class.java.simpleName}")
        // The cast assumes the sensor service returns a SensorManager.
        val sensorMgr = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return StepCounter(context, sensorMgr)
    }

    // Process-wide like the started flag, so an instance built for a new engine stops the counting
    // that an earlier one started.
    companion object {
        private val counterRef = AtomicReference<StepListenerBase?>(null)
        private val timerRef = AtomicReference<Timer?>(null)
    }
}
