/*
 * Connects a Flutter method channel and event channel to an AndroidStepCounter and a periodic
 * StepCounterResetTask. Dart calls arrive in onMethodCall on a background task queue and are
 * answered through MethodChannel.Result, and longer work is pushed onto GlobalScope coroutines.
 * Step counts reach Dart through the eventSink field, which onListen sets and onCancel clears, and
 * the step counter's callback reads it on each update. startStepCounting configures the counter
 * and starts listening, then schedules the reset task. stopStepCounting undoes both.
 */
package app.stepcounter

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import app.stepstate.CoroutineDispatchers
import app.steps.StepCounterRepository
import fr.melterix.stepcounter.StepCounterResetTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.StepCounterLogger
import plugin.LogZipper

/**
 * Flutter PlatformChannel host side implementation/wrapper
 */
class StepCounterPlugin(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) :
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object {
    }

    private val context: Context = flutterPluginBinding.applicationContext
    /**
     * One counter instance serves every method call and the event stream for this plugin's
     * lifetime.
     */
    private val stepCounter = AndroidStepCounter(context, StepCounterRepository(context))

    // Event Channel streams
    private var eventSink: EventChannel.EventSink? = null

    init {
        val messenger = flutterPluginBinding.binaryMessenger
        // With this queue, onMethodCall runs off the main thread, so blocking calls such as the
        // package lookup or the zip step do not stall the UI.
        val taskQueue = messenger.makeBackgroundTaskQueue()
        MethodChannel(
            messenger,
            "fr.melterix.melterix_app/step_counter/controller",
            StandardMethodCodec.INSTANCE,
            taskQueue
        ).setMethodCallHandler(this)
        // No task queue is passed here, so onListen and onCancel run on the default platform
        // thread, unlike the method handler.
        EventChannel(messenger, "fr.melterix.melterix_app/step_counter/steps").setStreamHandler(this)
    }

    /**
     * Checks if Google Fit is installed by trying to use it's package name to get the appinfos from PackageManager.
     * @see PackageManager.getPackageInfo
     */
    private fun isGoogleFitInstalled(): Boolean {
        // The check relies on getPackageInfo throwing NameNotFoundException when the package is
        // absent. Other exceptions are not caught and propagate to the caller.
        return try {
            context.packageManager.getPackageInfo(
                "com.google.android.apps.fitness",
                PackageManager.GET_ACTIVITIES
            )
            StepCounterLogger.info(context, "StepCounterPlugin", "Google Fit app found!")
            true
        } catch (e: PackageManager.NameNotFoundException) {
            StepCounterLogger.info(context, "StepCounterPlugin", "Google Fit app not found...")
            false
        }
    }

    /**
     * The callback is registered before startListening so the first counts are not lost. It reads
     * eventSink at each update, so counts produced while Dart is not listening are dropped.
     */
    private fun listenToStepCount() = runOnCoroutine {
        stepCounter.configure {
            eventSink?.success(it)
        }
        stepCounter.startListening()
    }

    // This is a convenience function for getting a coroutine context and being able to run some code in it.
    private fun runOnCoroutine(
        block: suspend () -> Unit
    ) {
        // The coroutine is not tied to the plugin's lifecycle. runOnCoroutine returns immediately,
        // so callers reply to Dart before the block has finished.
        GlobalScope.launch {
            withContext(CoroutineDispatchers.background()) {
                block()
            }
        }
    }

    /**
     * Call the onListen callback when dart starts listening to this stream
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Clears the event sink when the stream is cancelled.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Handles the method call. Methods that are not handled here are reported as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isGoogleFitInstalled" -> {
                val isInstalled = isGoogleFitInstalled()
                result.success(isInstalled)
            }

            "isStepCounting" -> result.success(stepCounter.isStepCountingStarted())

            "getStepHistory" -> {
                val startDay = call.argument<Long>("startDay")
                val endDay = call.argument<Long>("endDay")

                if (startDay == null || endDay == null) {
                    result.error(
                        "MISSING_REQUIRED_ARGUMENT",
                        "called getWeeklyStepHistory without providing a startDay",
                        null
                    )
                } else {
                    // The channel reply is awaited, so the history is loaded in the background and
                    // result.success is then called on the main dispatcher exactly once.
                    GlobalScope.launch {
                        val steps = withContext(CoroutineDispatchers.background()) {
                            // Each record becomes a map with dateTime and stepCount keys, a shape
                            // the standard codec can send to Dart.
                            stepCounter.getStepCountHistory(startDay, endDay).map {
                                mapOf(
                                    "dateTime" to it.date,
                                    "stepCount" to it.stepCount
                                )
                            }
                        }
                        withContext(Dispatchers.Main) {
                            result.success(steps)
                        }
                    }
                }
            }

            "isStepCountingSupported" -> result.success(stepCounter.isAvailable())

            "getLogFilePath" -> {
                // getExternalFilesDir returns null when external storage is unavailable, and this
                // handler then answers null.
                val appDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                if (appDir != null) {
                    val logDir = File(appDir, context.packageName)
                    val files: ArrayList<File> = arrayListOf()
                    // The list holds at most one entry, the per-package log directory, and is
                    // empty when that directory is missing.
                    if (logDir.exists() && logDir.isDirectory) {
                        files.add(logDir)
                    }

                    // Zip the log directory and return the path of the archive
                    if (files.isNotEmpty()) {
                        try {
                            // A uniquely named archive is created in the default temp directory on
                            // each call.
                            val zipFile = File.createTempFile("AppPedometer_logs", ".zip")
                            LogZipper.zipLogs(zipFile, files, context)
                            result.success(zipFile.absolutePath)
                        } catch (e: Throwable) {
                            StepCounterLogger.error(context, "StepCounterPlugin", "Could not create log zipFile", e)
                            result.success(null)
                        }
                    } else {
                        StepCounterLogger.info(context, "StepCounterPlugin", "no log file found...")
                        result.success(null)
                    }
                } else {
                    StepCounterLogger.error(
                        context, "StepCounterPlugin", "Could not get app documents directory",
                        IllegalStateException("MISSING_DIRECTORY")
                    )
                    result.success(null)
                }
            }

            "deleteHistory" -> {
                val startDay = call.argument<Long>("startDay")
                val endDay = call.argument<Long>("endDay")
                // Without startDay nothing is deleted, yet success is still reported. endDay may be
                // null here.
                if (startDay != null) {
                    runOnCoroutine {
                        stepCounter.deleteHistory(startDay, endDay)
                    }
                }
                // The reply is sent immediately, before the background deletion completes or even
                // starts.
                result.success(null)
            }

            "startStepCounting" -> {
                // Listening starts asynchronously, so success below does not mean the sensor is
                // already delivering counts.
                listenToStepCount()
                // only schedule the task if it is not already running
                if (!StepCounterResetTask.isTaskRunning(context)) {
                    StepCounterResetTask.schedulePeriodicTask(context)
                }
                result.success(null)
            }

            "stopStepCounting" -> {
                // Stopping runs in the background while the reset task is cancelled right away,
                // and success is returned before stopListening finishes.
                runOnCoroutine(stepCounter::stopListening)
                StepCounterResetTask.cancelTask(context)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
