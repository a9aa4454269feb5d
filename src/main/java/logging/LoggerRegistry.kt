/*
 * Fans every tagged log line out to all installed file trees. install has a LogTreeInstaller build
 * a FileHandler-backed tree from a FileLogConfig and adds it. withTag returns a TaggedLogger whose
 * info and error calls go through the private log to each tree. Each tree drops lines below its
 * Android priority.
 */
package logging

import android.util.Log
import filelog.FileLogConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

/** Tag loggers whose lines go to every planted tree (a file tree per [install]). */
object LoggerRegistry {
    /**
     * Copy-on-write, so install can add trees while other threads log. Each install call adds
     * another tree, and when none is installed, lines are dropped.
     */
    private val trees = CopyOnWriteArrayList<LogTree>()

    /** One planted tree: writes the lines it gets at or above its level. */
    class LogTree internal constructor(private val level: Int, private val handler: FileHandler) {
        fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
            // Example: a tree at Log.WARN (5) drops info lines (4) and keeps error lines (6).
            if (priority < level) return
            // Only two java.util.logging levels are used: ERROR and above become SEVERE, and
            // everything else becomes INFO.
            val record = LogRecord(if (priority >= Log.ERROR) Level.SEVERE else Level.INFO, message)
            record.loggerName = tag
            record.thrown = throwable
            // FileHandler flushes each record and rotates once the current file is full.
            handler.publish(record)
        }
    }

    /** Makes the file tree of a configuration; throws IOException when its files can't be opened. */
    class LogTreeInstaller {
        fun createTree(config: FileLogConfig): LogTree {
            val pattern = File(config.directory, "${config.extension}.%g").path
            // append is true, so existing files are continued; FileHandler throws
            // IllegalArgumentException for maxFiles below 1 or a negative size.
            val handler = FileHandler(pattern, config.maxFileSize, config.maxFiles, true)
            handler.formatter = if (config.compress) OneLineFormatter() else SimpleFormatter()
            handler.level = Level.ALL
            return LogTree(config.level, handler)
        }
    }

    class TaggedLogger internal constructor(private val tag: String) {
        fun info(message: String) = log(Log.INFO, tag, message, null)
        fun error(throwable: Throwable, message: String) = log(Log.ERROR, tag, message, throwable)
    }

    fun install(installer: LogTreeInstaller, config: FileLogConfig) {
        trees.add(installer.createTree(config))
    }

    fun withTag(tag: String) = TaggedLogger(tag)

    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        trees.forEach { it.log(priority, tag, message, throwable) }
    }

    private class OneLineFormatter : Formatter() {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

        override fun format(record: LogRecord): String {
            // The level's first letter comes before the tag, so lines read like "<time> I/Tag:
            // message", or S/ for errors.
            val line = "${dateFormat.format(Date(record.millis))} ${record.level.name.first()}/${record.loggerName}: ${record.message}\n"
            val stackTrace = record.thrown?.let { thrown -> StringWriter().also { thrown.printStackTrace(PrintWriter(it)) }.toString() }
            return line + (stackTrace ?: "")
        }
    }
}
