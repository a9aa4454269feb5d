/*
 * Immutable settings for one file log tree, created only through its Builder. LoggerRegistry's
 * LogTreeInstaller turns directory, extension, maxFiles and maxFileSize into a FileHandler, and
 * uses level as the tree's priority filter.
 */
package filelog

import android.util.Log
import java.io.File

/**
 * Where and how the planted file tree writes: rotating files named `<extension>.<n>` (`log.0` is the current one)
 * in [directory], at most [maxFiles] of at most [maxFileSize] bytes, for Android log priorities from [level] up.
 * [compress] writes each record on one line instead of java.util.logging's two.
 */
class FileLogConfig private constructor(
    val directory: File,
    val maxFiles: Int,
    val compress: Boolean,
    val extension: String,
    val level: Int,
    val maxFileSize: Int,
) {
    class Builder {
        private var directory: File? = null
        private var maxFiles = 1
        private var compress = false
        private var extension = "log"
        /**
         * Log.VERBOSE is the lowest standard Android priority, so by default every line passes the
         * tree's level check.
         */
        private var level = Log.VERBOSE
        /**
         * FileHandler treats zero as no size limit, so with the defaults everything goes to log.0
         * and nothing rotates.
         */
        private var maxFileSize = 0

        fun directory(directory: File) = apply { this.directory = directory }
        fun maxFiles(maxFiles: Int) = apply { this.maxFiles = maxFiles }
        fun compress(compress: Boolean) = apply { this.compress = compress }
        fun extension(extension: String) = apply { this.extension = extension }
        fun level(level: Int) = apply { this.level = level }
        fun maxFileSize(maxFileSize: Int) = apply { this.maxFileSize = maxFileSize }

        /**
         * The setters check nothing; a missing directory makes build throw
         * IllegalArgumentException with this message.
         */
        fun build() = FileLogConfig(
            requireNotNull(directory) { "A log directory is required" },
            maxFiles, compress, extension, level, maxFileSize
        )
    }
}
