/*
 * Writes log directories into one zip archive: zipLogs opens a buffered archive stream over the
 * target file and passes each given directory to addToZip, which copies file bytes into entries
 * and recurses into children that isLogFile accepts. The archive is finished when the use block
 * closes the stream.
 */
package plugin

import android.content.Context
import logging.DeviceLogger
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.utils.IOUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

internal object LogZipper {


    private fun addToZip(zip: ZipArchiveOutputStream, file: File, basePath: String, context: Context) {
        // Entry paths nest by prefix: directory "pkg" yields entry "pkg/" (commons-compress
        // appends "/" for a directory), and its child "log.3" becomes "pkg/log.3".
        val entryName = "$basePath${file.name}"
        zip.putArchiveEntry(ZipArchiveEntry(file, entryName))
        if (file.isFile) {
            var stream: FileInputStream? = null
            try {
                stream = FileInputStream(file)
                IOUtils.copy(stream, zip)
                zip.closeArchiveEntry()
            } finally {
                IOUtils.closeQuietly(stream)
            }
        } else {
            zip.closeArchiveEntry()
            // Top-level directories from zipLogs are added unfiltered; below them only children
            // accepted by isLogFile are visited, and a null listing adds nothing.
            file.listFiles { candidate ->
                isLogFile(candidate)
            }?.forEach { child ->
                DeviceLogger.instance.logInfo(context, "found ${child.name} in $entryName")
                addToZip(
                    zip,
                    child,
                    "$entryName/",
                    context
                )
            }
        }

    }

    private fun isLogFile(file: File): Boolean {
        // Accepts non-empty files named exactly "log." plus digits: "log.12" passes, while
        // "log.12.gz" and "log." do not.
        return file.length() > 0 && file.name.matches("^log\\.\\d+$".toRegex())
    }

    fun zipLogs(zipFile: File, directories: List<File>, context: Context) {
        try {
            ZipArchiveOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zip ->
                directories.forEach { directory ->
                    addToZip(zip, directory, "", context)
                }
            }
        } catch (e: IOException) {
            // An IOException is printed and rethrown, so the caller answers no zip path.
            e.printStackTrace()
            throw e
        }
    }


}
