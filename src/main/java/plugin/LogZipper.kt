package plugin

import ad.b0_2
import ad.c0_2
import android.content.Context
import bd.c_2
import logging.DeviceLogger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

internal object LogZipper {


    /**
     * Entry names are built from the parent path plus the file name, so a directory "pkg" holding
     * "log.1" gives the entries "pkg" and "pkg/log.1".
     */
    private fun addToZip(zip: c0_2, file: File, basePath: String, context: Context) {
        val entryName = "$basePath${file.name}"
        zip.L(b0_2(file, entryName))
        if (file.isFile) {
            var stream: FileInputStream? = null
            try {
                stream = FileInputStream(file)
                c_2.b(stream, zip)
                zip.d()
            } finally {
                c_2.a(stream)
            }
        } else {
            zip.d()
            // Only the top-level directories skip the isLogFile filter; their children are
            // filtered.
            file.listFiles { candidate ->
                isLogFile(candidate)
            }?.forEach { child ->
                DeviceLogger.logInfo(context, "found ${child.name} in $entryName")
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
        // This accepts non-empty files named "log." followed by digits only, such as "log.3";
        // "log.txt" and "log.3.bak" are skipped.
        return file.length() > 0 && file.name.matches("^log\\.\\d+$".toRegex())
    }

    fun zipLogs(zipFile: File, directories: List<File>, context: Context) {
        try {
            c0_2(BufferedOutputStream(FileOutputStream(zipFile))).use { zip ->
                directories.forEach { directory ->
                    addToZip(zip, directory, "", context)
                }
            }
        } catch (e: IOException) {
            // An IOException is printed and not rethrown; the caller still returns the zip path.
            e.printStackTrace()
        }
    }


}
