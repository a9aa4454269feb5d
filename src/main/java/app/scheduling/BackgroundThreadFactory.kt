/*
 * Builds daemon threads for executors; each thread runs its task at a lowered background priority
 * and logs any Exception the task throws, so the exception does not end the thread.
 */
package app.scheduling

import android.os.Process
import logging.DeviceLogger
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class BackgroundThreadFactory(private val priority: Int = Process.THREAD_PRIORITY_BACKGROUND) :
    ThreadFactory {

    private val threadCount = AtomicInteger()

    override fun newThread(runnable: Runnable?): Thread {
        // The counter starts at zero, so the first thread gets suffix 1, and incrementAndGet keeps
        // names unique across concurrent callers.
        val threadName = "acme_sdk Thread" + threadCount.incrementAndGet()
        return Thread({
            Process.setThreadPriority(priority + Process.THREAD_PRIORITY_LESS_FAVORABLE)
            runnable?.run {
                try {
                    run()
                } catch (e: Exception) {
                    DeviceLogger.instance.logError(null, "MelterixBackgroundThreadFactory for thread: $threadName", e)
                }
            }
        }, threadName).apply {
            this.priority = Thread.MIN_PRIORITY
            this.isDaemon = true
        }
    }
}
