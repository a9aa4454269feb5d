/*
 * Runs callbacks on the looper thread of a given Handler, one after another in posting order, and
 * catches and logs anything they throw so the looper keeps running.
 */
package app.scheduling

import android.os.Handler
import android.os.Process
import logging.DeviceLogger
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class HandlerExecutor(private val handler: Handler): TaskRunner, Executor {

    override fun postCallback(callback: Runnable, delay: Long?) {
        // The delay is in seconds, so 2 becomes a 2000 ms postDelayed, while null posts the
        // callback for the next loop turn.
        when(delay) {
            null -> handler.post {
                runCatching {
                    callback.run()
                }.onFailure {
                    DeviceLogger.instance.logError(null, "[${this::class.java.simpleName}] could not run delayed callback", it)
                }
            }
            else -> handler.postDelayed({
                runCatching {
                    callback.run()
                }.onFailure {
                    DeviceLogger.instance.logError(null, "[${this::class.java.simpleName}] could not run delayed callback", it)
                }
            }, TimeUnit.SECONDS.toMillis(delay))
        }
    }

    override fun execute(command: Runnable?) {
        // Process.setThreadPriority changes the calling thread, not the handler's thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE)
        command?.let { postCallback(it, null) }
    }
}
