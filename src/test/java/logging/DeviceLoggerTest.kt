/*
 * Checks the file logger in two ways. The first goes through DeviceLogger, whose writes run on the
 * log scheduler and land in numbered log files in a Documents folder named after the process,
 * which LogZipper then packs. The second builds a tree from a FileLogConfig through LoggerRegistry
 * and writes to it directly, to test size-based rotation and level filtering.
 */
package logging

import android.os.Environment
import app.scheduling.TaskSchedulers
import filelog.FileLogConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.LogZipper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DeviceLoggerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun writesLogFilesOfItsProcessThatLogZipperZips() {
        // The file logger is set up once per process; each test has new folders, so it must be set up again.
        (DeviceLogger::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
        DeviceLogger.logInfo(context, "info line")
        DeviceLogger.logError(context, "error line", IllegalStateException("failure cause"))
        // Logging runs on the log scheduler's thread: wait until it has run both.
        val done = CountDownLatch(1)
        // The callback is posted after both log calls, so once the latch opens the two lines have
        // already been written.
        TaskSchedulers.logScheduler.postCallback({ done.countDown() }, null)
        assertTrue(done.await(10, TimeUnit.SECONDS))

        // The folder is named after the package, which is the name of the app's main process.
        val folder = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), context.packageName)
        val log = File(folder, "log.0").readText()
        listOf("info line", "error line", "failure cause").forEach { assertTrue(it, log.contains(it)) }

        // An empty log.3 and a non-log file sit beside log.0; the expected zip holds only the
        // folder entry and log.0, so both are left out.
        File(folder, "log.3").createNewFile()
        File(folder, "notes.txt").writeText("not a log")
        val zip = File.createTempFile("logs", ".zip")
        LogZipper.zipLogs(zip, listOf(folder), context)
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        // Sorting makes the check independent of the order of the zip entries.
        assertEquals(listOf("${folder.name}/", "${folder.name}/log.0"), names.sorted())
    }

    @Test
    fun fileTreeRotatesIntoAtMostMaxFilesNumberedFiles() {
        val folder = Files.createTempDirectory("logs").toFile()
        // Level 4 is Android's INFO and 3 is DEBUG; a 200 size limit is far below the text of 20
        // lines, so rotation happens many times.
        val config = FileLogConfig.Builder().directory(folder).maxFiles(2).compress(true).extension("log")
            .level(4).maxFileSize(200).build()
        val tree = LoggerRegistry.LogTreeInstaller().createTree(config)
        repeat(20) { tree.log(4, "Tag", "line $it of the rotation test", null) }
        tree.log(3, "Tag", "debug line below the level", null)

        // Only names of the form log.N are counted, so any other file the tree writes is ignored;
        // maxFiles(2) leaves log.0 and log.1.
        assertEquals(listOf("log.0", "log.1"), folder.list()!!.filter { it.matches(Regex("log\\.\\d+")) }.sorted())
        // The oldest lines rotated out; the newest are kept, and lines below the level never written.
        val kept = File(folder, "log.1").readText() + File(folder, "log.0").readText()
        assertTrue(kept.contains("I/Tag: line 19 ") && !kept.contains("line 0 ") && !kept.contains("debug line"))
    }
}
