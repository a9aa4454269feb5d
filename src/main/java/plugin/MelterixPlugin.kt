/*
 * Bridges the Flutter "melterix_motion" method channel to native trip tracking. onAttachedToEngine
 * builds the channel on a background task queue, creates the config store, schedulers and trip
 * repository when absent, and queues registerTasks. onMethodCall then dispatches on the method
 * name, checks that a context is held, and hands longer work to locationScheduler before
 * answering. onDetachedFromEngine drops the handler and nulls the context and every helper, so
 * work queued later meets nulls and skips through safe calls. Manual start and stop only log and
 * do nothing until configure has saved a configuration.
 */
package plugin

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import androidx.work.WorkManager
import app.activity.recorder.FenceActivityRecorder
import app.api.ApiEnvironment
import storage.ConfigPreferences
import app.config.SdkConfiguration
import app.geofence.DelegateGeofenceHelper
import app.geofence.OneTimeGeofenceScheduler
import app.scheduling.PermissionChecker
import app.scheduling.TaskSchedulers.isTripServiceRunning
import app.scheduling.TaskSchedulers.locationScheduler
import app.scheduling.TaskSchedulers.missingPermissionsException
import tasks.ForegroundServiceTask
import storage.TripStorage
import app.trip.storage.TripRepository
import fr.melterix.melterix_motion.sdk.MelterixMotionForegroundService
import fr.melterix.melterix_motion.sdk.geofence.GeofenceBroadcastReceiver
import fr.melterix.melterix_motion.sdk.triggers.activity_recognition.ActivityRecognitionBroadcastReceiver
import fr.melterix.melterix_motion.sdk.triggers.network_changed.WifiTriggerScheduler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMethodCodec
import logging.DeviceLogger
import app.scheduling.TripScheduler
import java.io.File

/** MelterixMotionPlugin */
class MelterixPlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private var context: Context? = null
    /**
     * Assigned on each attach; because it is lateinit, reading it before the first
     * onAttachedToEngine throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * This field and the helper fields below are created only when null, so a second attach
     * without a detach keeps the existing instances; they are nulled on detach, and all shown uses
     * go through safe calls or a local null check.
     */
    private var tripManager: TripScheduler? = null
    private var taskScheduler: OneTimeGeofenceScheduler? = null
    private var networkChangeMonitor: WifiTriggerScheduler? = null
    private var database: TripStorage? = null
    private var configStore: ConfigPreferences? = null


    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // With a background task queue, onMethodCall runs on a background thread rather than the
        // platform main thread, so checks such as isTripServiceRunning run there.
        val backgroundTaskQueue = binding.binaryMessenger.makeBackgroundTaskQueue()
        channel = MethodChannel(
            binding.binaryMessenger,
            "melterix_motion",
            StandardMethodCodec.INSTANCE,
            backgroundTaskQueue
        )
        channel.setMethodCallHandler(this)
        // The application context outlives activities, so it can be held across calls until
        // detach.
        context = binding.applicationContext
        if (configStore == null) {
            configStore = ConfigPreferences(binding.applicationContext)
        }
        val workMgr = WorkManager.getInstance(binding.applicationContext)
        if (tripManager == null) {
            tripManager = TripScheduler(binding.applicationContext, workMgr)
        }
        if (taskScheduler == null) {
            taskScheduler = OneTimeGeofenceScheduler(binding.applicationContext, workMgr)
        }
        if (networkChangeMonitor == null) {
            networkChangeMonitor = WifiTriggerScheduler(binding.applicationContext, workMgr)
        }
        if (database == null) {
            database = TripRepository(binding.applicationContext)
        }
        // Registration runs on every attach as well as after configure; registerTasks checks
        // existing schedules, so repeated runs do not add a second trip publisher.
        locationScheduler.execute {
            registerTasks()
        }
        DeviceLogger.instance.logInfo(
            binding.applicationContext,
            "${Thread.currentThread()} Plugin has been initialized"
        )
    }

    /**
     * The lint permission check is silenced here; location-dependent work is guarded at run time
     * by PermissionChecker in startTripManually and stopTripManually.
     */
    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: Result) {
        DeviceLogger.instance.logInfo(context, "Received method call: ${call.method}")
        when (call.method) {
            // Both apiKey and environment must be non-blank strings; anything else answers
            // MISSING_CONFIGURATION_PARAMS with the raw arguments as details.
            configure@ "configure" -> {
                DeviceLogger.instance.logInfo(context, "Plugin configure ${call.arguments}")
                val apiKey = call.argument<String>("apiKey")
                val environment = call.argument<String>("environment")
                if (!apiKey.isNullOrBlank() && !environment.isNullOrBlank()) {
                    // environment must equal an ApiEnvironment constant name, because valueOf
                    // throws IllegalArgumentException on any other text, and this happens before
                    // result is answered; if configStore is null the save is skipped silently.
                    saveConfiguration(apiKey, environment)
                    locationScheduler.execute {
                        registerTasks()
                    }
                    result.success(null)
                } else {
                    result.error(
                        "MISSING_CONFIGURATION_PARAMS",
                        "missing either apiKey : $apiKey or environment: $environment",
                        call.arguments
                    )
                }
            }

            manuallyStart@ "startTripManually" -> {
                // Fields are copied to locals so the queued block keeps non-null values even if
                // onDetachedFromEngine nulls the fields before it runs.
                val appContext = context
                val preferences = configStore
                if (appContext != null && preferences != null) {
                    locationScheduler.execute {
                        startTripManually(appContext, preferences)
                    }
                    // Success is sent without waiting for the queued work, so it only means the
                    // request was accepted; whether a trip starts is reported only through the
                    // log.
                    result.success(null)
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            manuallyStop@ "stopTripManually" -> {
                val appContext = context
                val preferences = configStore
                if (appContext != null && preferences != null) {
                    locationScheduler.execute {
                        stopTripManually(appContext, preferences)
                    }
                    // As with manual start, success confirms only that the stop was queued.
                    result.success(null)
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            tripInProgress@ "isTripInProgress" -> {
                if (context != null) {
                    // Any Throwable from the service check is answered as false rather than as an
                    // error.
                    val isTripRunning = try {
                        isTripServiceRunning(context!!)
                    } catch (e: Throwable) {
                        false
                    }
                    result.success(isTripRunning)
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            "isGpsEnabled" -> {
                if (context != null) {
                    result.success(PermissionChecker.isLocationEnabled(context!!))
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            "getLogFilePath" -> {
                // Unlike the other methods, a missing context or an unavailable external documents
                // directory answers success(null) after logging, not an error.
                val baseDir =
                    context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                if (context == null || baseDir == null) {
                    DeviceLogger.instance.logError(
                        context,
                        "please call configure method beforehand",
                        IllegalStateException("UNINITIALIZED_SDK")
                    )
                    result.success(null)
                } else {
                    val logDirectory =
                        File(baseDir, context!!.packageName)
                    // Logs may sit under the package name and under the package name with
                    // ":melterix_motion" appended; only directories that exist are zipped.
                    val logServiceDirectory =
                        File(baseDir, "${context!!.packageName}:melterix_motion")
                    val directories = mutableListOf<File>()
                    if (logDirectory.exists() && logDirectory.isDirectory) {
                        directories.add(logDirectory)
                    }
                    if (logServiceDirectory.exists() && logServiceDirectory.isDirectory) {
                        directories.add(logServiceDirectory)
                    }
                    if (directories.isNotEmpty()) {
                        try {
                            // createTempFile without a directory places the zip in the JVM temp
                            // directory with a generated middle part, for example
                            // MelterixMotion_logs123.zip.
                            val logsZip = File.createTempFile(
                                "MelterixMotion_logs", ".zip"
                            )
                            LogZipper.zipLogs(
                                logsZip, directories, context!!
                            )
                            result.success(logsZip.absolutePath)
                        } catch (e: Throwable) {
                            DeviceLogger.instance.logError(
                                context, "Could not create log zipFile", e
                            )
                            result.success(null)
                        }
                    } else {
                        DeviceLogger.instance.logInfo(context, "no log file found...")
                        result.success(null)
                    }
                }
            }

            "start" -> {
                if (context != null) {
                    // start only warms up FenceActivityRecorder; the tracking tasks themselves are
                    // registered by attach and configure.
                    FenceActivityRecorder.warmUp(context!!)
                    result.success(true)
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            "stop" -> {
                if (context != null) {
                    // Clearing storage is queued on locationScheduler before the stop work, and
                    // result answers true without waiting for either.
                    clearSdkData(context = context!!)
                    stopTracking(context = context!!)
                    result.success(true)
                } else {
                    result.error(uninitializedError.code, uninitializedError.message, uninitializedError.details)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun stopTracking(context: Context) {
        locationScheduler.execute {
            stopTrackingTasks(context = context)
        }
    }

    /**
     * The catch covers failures while logging or handing the block to locationScheduler;
     * exceptions thrown by clearStorage once it runs fall outside it unless execute runs the block
     * inline.
     */
    private fun clearSdkData(context: Context) {
        try {
            DeviceLogger.instance.logInfo(context, "Clearing SDK data")
            locationScheduler.execute {
                clearStorage(context = context)
            }
        } catch (ex: Throwable) {
            DeviceLogger.instance.logError(context, "Failed to delete SDK data", ex)
        }
    }

    private fun clearStorage(context: Context) {
        // Uses the fields rather than fresh instances, so if a detach has already nulled them,
        // nothing is cleared.
        configStore?.clear()
        DeviceLogger.instance.logInfo(context, "Cleared local storage")
        database?.flushDatabase()
        DeviceLogger.instance.logInfo(context, "Cleared database")
    }

    /**
     * Builds a fresh TripRepository and DelegateGeofenceHelper from the given context, so geofence
     * removal works even after the fields are nulled; the trip-starter and network-change steps at
     * the end are skipped in that case.
     */
    private fun stopTrackingTasks(context: Context) {
        GeofenceBroadcastReceiver.removeGeofence(
            context,
            TripRepository(context),
            DelegateGeofenceHelper(context)
        )
        MelterixMotionForegroundService.scheduleStop(context)
        ActivityRecognitionBroadcastReceiver.removeTrigger(context)
        tripManager?.cancelTripStarters()
        networkChangeMonitor?.removeTask()
    }

    private fun saveConfiguration(apiKey: String, environment: String) {
        configStore?.save(
            SdkConfiguration(
                apiKey = apiKey,
                environment = ApiEnvironment.valueOf(environment),
            )
        )
    }

    private fun registerTasks() {
        DeviceLogger.instance.logInfo(context, "registerTasks()")
        tripManager?.let {
            // The periodic publisher is scheduled only when absent, so repeated calls leave a
            // single schedule.
            if (!it.isTripPublisherScheduled()) {
                it.schedulePeriodicTripPublisher()
            }
            // Pending trip starters are cancelled on every registration whenever any are
            // scheduled.
            if (it.isTripStarterScheduled()) {
                it.cancelTripStarters()
            }

            // The one-time geofence task is queued only when no trip is running and no last
            // location is stored.
            if(!it.isTripRunning()){
                if (database?.getLastLocation() == null) {
                    taskScheduler?.enqueue()
                }
            }
        }
        // The network-change task and the activity-recognition trigger are scheduled on every
        // call, with no check here for an existing schedule.
        networkChangeMonitor?.scheduleTask()
        context?.let { appContext ->
            ActivityRecognitionBroadcastReceiver.registerTrigger(context = appContext)
            // just log the current device state
            DeviceLogger.instance.logDeviceState(appContext)
        }
    }

    private fun startTripManually(context: Context, configStore: ConfigPreferences) {
        // Guards are tried in order: location services on, all sensor permissions granted, a saved
        // configuration, no trip service running; the first failing guard logs its reason and
        // falls through to the final cannot-start log.
        if (!PermissionChecker.isLocationEnabled(context)) {
            DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] GPS is not enabled")
        } else if (!PermissionChecker.hasAllSensorPermissions(context)) {
            // missingPermissionsException is nullable: when set it is logged as an error,
            // otherwise a plain info line is written.
            missingPermissionsException?.let { missingPermsException ->
                DeviceLogger.instance.logError(context,"[${MelterixPlugin::class.java.simpleName}] Sdk Permission are not granted",missingPermsException)
            } ?: DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Sdk Permission are not granted")
        } else if (configStore.loadConfig() == null) {
            DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Did not found saved sdk configuration")
        } else if (isTripServiceRunning(context)) {
            DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Seems like a Trip is running")
        } else {
            //can start trip manually
            MelterixMotionForegroundService.scheduleStart(context, ForegroundServiceTask.Moover)
            // Only the branch where every guard passes starts the foreground service with the
            // Moover task, and return skips the shared cannot-start log that each failing guard
            // reaches.
            return
        }
        //cannot manually start trip
        DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Cannot trigger manual start of trip")
    }

    /**
     * Uses the guards of startTripManually in the same order, except that a trip must be running;
     * stopTrip is called only when every guard passes.
     */
    private fun stopTripManually(context: Context, configStore: ConfigPreferences) {
        if (!PermissionChecker.isLocationEnabled(context)) {
            DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] GPS is not enabled")
        } else if (!PermissionChecker.hasAllSensorPermissions(context)) {
            missingPermissionsException?.let { missingPermsException ->
                DeviceLogger.instance.logError(context,"[${MelterixPlugin::class.java.simpleName}] Sdk Permission are not granted",missingPermsException)
            } ?: DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Sdk Permission are not granted")
        } else if (configStore.loadConfig() == null) {
            DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Did not found saved sdk configuration")
        } else if (!isTripServiceRunning(context)) {
            DeviceLogger.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Seems like no Trip is running")
        } else {
            //can stop trip manually
            MelterixMotionForegroundService.scheduleStopTrip(context)
            return
        }
        //cannot manually stop trip
        DeviceLogger.instance.logInfo(context, "[${MelterixPlugin::class.java.simpleName}] Cannot trigger manual stop of trip")
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Removing the handler first stops new calls from reaching the fields that are nulled
        // below.
        channel.setMethodCallHandler(null)
        // Work already queued on locationScheduler may still run afterwards; every field it reads
        // is accessed through a safe call or was captured in a local beforehand.
        context = null
        configStore = null
        database = null
        tripManager = null
        taskScheduler = null
        networkChangeMonitor = null
        DeviceLogger.instance.logInfo(
            binding.applicationContext,
            "${Thread.currentThread()} Plugin has been uninitialized"
        )
    }

    companion object {
        /**
         * Sent whenever the needed context or config store is null, which happens only outside the
         * span between attach and detach.
         */
        private val uninitializedError = PluginError(
            code = "UNINITIALIZED_SDK",
            message = "SDK not initialized",
            details = "please call configure method beforehand"
        )
    }
}
