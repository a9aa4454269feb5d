/*
 * Routes step counter log lines into DeviceLogger as "tag: message"; a call with a throwable is
 * logged as an error, and every other call as info.
 */
package logging

import android.content.Context
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

/**
 * The step counter's logger. Every line goes through DeviceLogger, so the step counter's
 * getLogFilePath zips it with the other log lines.
 */
object StepCounterLogger {
    private const val DEFAULT_TAG = "StepCounter"

    /**
     * Writes the cache's updatedAt and reads it back, also as the history dates sent to Dart:
     * ISO 8601 with milliseconds and the zone offset, e.g. 2024-05-01T18:30:00.000+02:00.
     */
    val dateFormat: DateTimeFormatter = ISODateTimeFormat.dateTime()

    /**
     * The tag is folded into the message text; DeviceLogger receives no separate tag.
     */
    fun log(context: Context, tag: String, message: String, e: Throwable? = null) {
        if (e == null) {
            DeviceLogger.logInfo(context, "$tag: $message")
        } else {
            DeviceLogger.logError(context, "$tag: $message", e)
        }
    }

    /**
     * Takes the same path as info; there is no separate debug level here.
     */
    fun d(context: Context, tag: String, message: String) = log(context, tag, message)

    fun info(context: Context, tag: String, message: String) = log(context, tag, message)

    /**
     * Requires a throwable, so these lines always go to logError.
     */
    fun error(context: Context, tag: String, message: String, e: Throwable) = log(context, tag, message, e)

    /**
     * Prefixes with StepCounter, giving "StepCounter: message".
     */
    fun logWithDefaultTag(context: Context, message: String) = log(context, DEFAULT_TAG, message)
}
