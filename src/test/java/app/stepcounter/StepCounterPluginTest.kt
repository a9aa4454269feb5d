/*
 * Drives StepCounterFlutterPlugin the way the Flutter host does. Method calls go through an
 * in-process messenger on CONTROLLER, the step stream arrives on STEPS, and Robolectric shadows
 * stand in for the sensor, package manager, broadcasts and WorkManager. setUp clears the
 * registry's static state and the cached database DAO, then attaches a fresh plugin. Replies and
 * events arrive asynchronously, so every check goes through await, which keeps idling the main
 * looper until its condition holds or ten seconds pass. The reset-worker test uses WorkManager's
 * own context, which is why the sensor and cache helpers take a context.
 */
package app.stepcounter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.steps.StepCounterRepository
import app.steps.database.StepHistoryDatabase
import app.stepstate.StepCounterRegistry
import fr.melterix.stepcounter.StepCounterResetTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import logging.StepCounterLogger
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The step counter as the Flutter host and Android use it: channel calls, the reset worker, the reboot broadcast. */
@RunWith(RobolectricTestRunner::class)
class StepCounterPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shared by every plugin attached during one test, so a plugin attached later answers on the
     * same channels.
     */
    private val messenger = BinaryMessenger()
    /**
     * Collects every value the steps stream sends, in order.
     */
    private val events = CopyOnWriteArrayList<Any?>()

    @Before
    fun setUp() {
        // WorkManager can be initialised only once per process, so later tests in the same sandbox
        // skip this.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).build())
        }
        // The registry holds the started flag and the latest count statically, so they are reset
        // to stop one test's counting from leaking into the next.
        StepCounterRegistry.startedState().value = false
        StepCounterRegistry.stepCountState().value = null
        StepHistoryDatabase::class.java.getDeclaredField("dao").apply { isAccessible = true }.set(null, null)
        // Attaching registers the plugin's handlers on the messenger; every call and listen below
        // goes through them.
        StepCounterFlutterPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    /**
     * Polls the condition, running whatever is posted to the main looper between tries and
     * sleeping 5 ms so background threads can progress. It fails with "timed out" once ten seconds
     * have passed.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Sends a method call as the Flutter host does; an error answers "error:<code>". */
    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // Whichever callback fires first adds its answer here, and call returns that first entry.
        val reply = CopyOnWriteArrayList<Any?>()
        messenger.invokeMethod(CONTROLLER, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.add("error:$errorCode") }
            override fun notImplemented() { reply.add("notImplemented") }
        })
        await { reply.isNotEmpty() }
        return reply[0]
    }

    private fun sensorManager(ctx: Context) = shadowOf(ctx.getSystemService(SensorManager::class.java))

    /**
     * Builds a TYPE_STEP_COUNTER event whose only value is the since-boot total and delivers it to
     * the listeners registered at that moment; an event sent with no listener is lost.
     */
    private fun sendSteps(ctx: Context, stepsSinceBoot: Float) = sensorManager(ctx).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
            .setValues(floatArrayOf(stepsSinceBoot)).build()
    )

    /**
     * Advertises the step-counter feature and adds the sensor, then subscribes to STEPS before
     * starting. The sink asserts it is called on the main looper. Start answers before its work
     * runs, so this waits until isStepCounting reports true.
     */
    private fun startCounting() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
        sensorManager(context).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        messenger.listen(STEPS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                events.add(event)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        assertNull(call("startStepCounting"))
        await { call("isStepCounting") == true }
    }

    /**
     * Counts reset-task work items that are not yet finished, that is, the reset work currently
     * scheduled.
     */
    private fun activeResetWorks() = WorkManager.getInstance(context).getWorkInfosByTag("StepCounterResetTask").get()
        .count { !it.state.isFinished }

    /**
     * Writes the cache straight into the preferences as the JSON the repository reads, with
     * start-of-day 0 and reboot count -1. commit is synchronous, so the plugin sees the value at
     * once.
     */
    private fun cacheJson(ctx: Context, updatedAt: DateTime, sinceBoot: Int, today: Int) =
        ctx.getSharedPreferences("step_counting_pref", Context.MODE_PRIVATE).edit().putString(
            "step_counter_cache",
            """{"updatedAt":"${StepCounterLogger.dateFormat.print(updatedAt)}","stepCountSinceBoot":$sinceBoot,""" +
                """"stepCountAtStartOfDay":0,"todayStepCount":$today,"stepCountAtTodayReboot":-1}"""
        ).commit()

    @Test
    fun deviceQueriesAnswerFromTheDevice() {
        // With no Fit package and no step-counter feature, both queries answer false.
        assertEquals(false, call("isGoogleFitInstalled"))
        assertEquals(false, call("isStepCountingSupported"))
        assertEquals(false, call("isStepCounting"))
        // After the package is installed and the feature set, both queries flip to true. An
        // unknown method is answered with notImplemented.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
        assertEquals(true, call("isGoogleFitInstalled"))
        assertEquals(true, call("isStepCountingSupported"))
        assertEquals("notImplemented", call("unknown"))
    }

    @Test
    fun startStreamsTodaysStepsAndSchedulesTheResetWorkOnceUntilStopped() {
        startCounting()
        // With no cache, the first reading of 1000 becomes today's 0. The reading of 1050 then
        // adds 50, giving events [0, 50].
        sendSteps(context, 1000f)
        await { events.size == 1 }
        sendSteps(context, 1050f)
        await { events.size == 2 }
        assertEquals(listOf(0, 50), events)
        // A second start answers normally and leaves exactly one active reset work, so the work is
        // not scheduled twice.
        assertNull(call("startStepCounting"))
        assertEquals(1, activeResetWorks())
        // Both calls answer before their work has run: the second start settles before the stop.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        // Stopping unregisters the sensor listener and cancels the reset work, which the count of
        // 0 confirms.
        assertNull(call("stopStepCounting"))
        await { call("isStepCounting") == false && sensorManager(context).listeners.isEmpty() }
        assertEquals(0, activeResetWorks())

        // Counting started under one engine is stopped from the next one.
        startCounting()
        // A new plugin on the same messenger takes over the channels. Its stop still ends the
        // counting started through the first plugin, so the started state is not held by the
        // plugin instance.
        StepCounterFlutterPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
        assertNull(call("stopStepCounting"))
        await { call("isStepCounting") == false && sensorManager(context).listeners.isEmpty() }
    }

    @Test
    fun dayChangeGoesToHistoryWhichIsReadAndDeletedByRange() {
        // Yesterday at 18:00, with 5000 since boot and 4321 counted that day.
        val yesterday = DateTime.now().minusDays(1).withTime(18, 0, 0, 0)
        cacheJson(context, yesterday, 5000, 4321)
        startCounting()
        // A reading on a new day restarts today's count at 0, and yesterday's 4321 is kept in
        // history under yesterday's date.
        sendSteps(context, 5200f)
        await { events.size == 1 }
        assertEquals(listOf(0), events)

        // startDay and endDay are both the 18:00 instant, not midnight, yet the row comes back
        // because history ranges cover whole days.
        val day = yesterday.millis
        assertEquals(
            listOf(mapOf("dateTime" to StepCounterLogger.dateFormat.print(yesterday), "stepCount" to 4321)),
            call("getStepHistory", mapOf("startDay" to day, "endDay" to day))
        )
        // Leaving out endDay is answered with the MISSING_REQUIRED_ARGUMENT error code.
        assertEquals("error:MISSING_REQUIRED_ARGUMENT", call("getStepHistory", mapOf("startDay" to day)))
        assertEquals(emptyList<Any>(), call("getStepHistory", mapOf("startDay" to day + DAY, "endDay" to day + DAY)))

        // Delete answers before the rows are gone, so the following read is polled until it comes
        // back empty.
        assertNull(call("deleteHistory", mapOf("startDay" to day - DAY, "endDay" to day + DAY)))
        await { call("getStepHistory", mapOf("startDay" to day, "endDay" to day)) == emptyList<Any>() }
        // Stops counting so the sensor listener and reset work do not carry over; the answer is
        // not checked.
        call("stopStepCounting")
    }

    @Test
    fun logFilePathIsAZipOfTheLogDirectoryOrNull() {
        // The logs live in a folder named after the package inside the app's external Documents
        // directory. With that folder missing the answer is null.
        val logDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), context.packageName)
        logDir.deleteRecursively()
        assertNull(call("getLogFilePath"))

        logDir.mkdirs()
        File(logDir, "log.1").writeText("a log line\n")
        // With a file present, the answer is a zip path whose entries are prefixed with the folder
        // name.
        val zip = call("getLogFilePath") as String
        ZipFile(zip).use { assertTrue(it.getEntry("${context.packageName}/log.1") != null) }
    }

    @Test
    fun resetWorkerUpdatesTheCacheFromTheSensorElseRetries() {
        // The worker runs with WorkManager's own context (initialized once per sandbox).
        val workContext = (WorkManager.getInstance(context) as WorkManagerImpl).applicationContext
        // Built on the worker's context so it reads and writes the same preferences the worker
        // uses.
        val repository = StepCounterRepository(workContext)
        // Enqueues a reset worker with StepsFetchTimeout 1 and polls until the work has either
        // succeeded or is ENQUEUED again after at least one attempt, which is how a retry shows.
        fun run(): WorkInfo {
            val request = OneTimeWorkRequest.Builder(StepCounterResetTask::class.java)
                .setInputData(Data.Builder().putLong("StepsFetchTimeout", 1).build()).build()
            WorkManager.getInstance(context).enqueue(request)
            var info: WorkInfo? = null
            await {
                // Sent on every poll because the worker registers its listener at a moment the
                // test cannot see, and a reading sent before that is lost.
                sendSteps(workContext, 1030f)
                info = WorkManager.getInstance(context).getWorkInfoById(request.id).get()
                info!!.state == WorkInfo.State.SUCCEEDED || info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0
            }
            return info!!
        }

        // With the preferences cleared there is no cache, and the worker retries.
        workContext.getSharedPreferences("step_counting_pref", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(WorkInfo.State.ENQUEUED, run().state)

        // A cache now exists, but no step sensor is registered on the worker's context, so the
        // worker still retries.
        runBlocking { repository.saveStepCache(1000, 900, 100, -1) }
        assertEquals(WorkInfo.State.ENQUEUED, run().state)

        sensorManager(workContext).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // The reading of 1030 over the cached 1000 adds 30 to today's 100, giving 130. Since-boot
        // becomes 1030, while start-of-day 900 and reboot count -1 are kept.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        val cache = runBlocking { repository.getStepCache() }!!
        assertEquals(listOf(1030, 900, 130, -1),
            listOf(cache.stepCountSinceBoot, cache.stepCountAtStartOfDay, cache.todayStepCount, cache.stepCountAtTodayReboot))

        // A run stopped while it waits for the sensor lets go of it.
        val waiting = OneTimeWorkRequest.Builder(StepCounterResetTask::class.java).build()
        // Without the short timeout this run stays waiting on the sensor, which the listener check
        // confirms.
        WorkManager.getInstance(context).enqueue(waiting)
        await { sensorManager(workContext).listeners.isNotEmpty() }
        // Cancelling the work must unregister the worker's sensor listener, which the next wait
        // checks.
        WorkManager.getInstance(context).cancelWorkById(waiting.id)
        await { sensorManager(workContext).listeners.isEmpty() }
    }

    @Test
    fun bootCompletedKeepsTodaysStepsAsTheRebootBase() {
        val repository = StepCounterRepository(context)
        // Since boot is 5000 and today is 4200, with no reboot count stored.
        runBlocking { repository.saveStepCache(5000, 800, 4200, -1) }
        // The boot broadcast copies today's 4200 into stepCountAtTodayReboot and leaves the other
        // fields as they were. The next lower reading is then added to 4200.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { runBlocking { repository.getStepCache() }!!.stepCountAtTodayReboot == 4200 }
        val cache = runBlocking { repository.getStepCache() }!!
        assertEquals(listOf(5000, 800, 4200), listOf(cache.stepCountSinceBoot, cache.stepCountAtStartOfDay, cache.todayStepCount))
    }

    companion object {
        /**
         * These must match the channel names the plugin registers, or calls and events never reach
         * it.
         */
        const val CONTROLLER = "fr.melterix.melterix_app/step_counter/controller"
        const val STEPS = "fr.melterix.melterix_app/step_counter/steps"
        /**
         * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
         */
        const val DAY = 24 * 3600 * 1000L
    }
}
