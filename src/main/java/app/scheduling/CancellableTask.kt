/*
 * Ties a cancellation signal and a token source to one piece of work, and cancels them either on
 * demand or after a delay run on the given scheduler. The tokens and the pending delayed cancel
 * sit in atomic references, so cancel, complete and the scheduled task can run from different
 * threads. After complete, a later scheduled cancel only writes a log entry. updateTokens swaps in
 * fresh tokens and clears both flags, so the object can be reused.
 */
package app.scheduling

import android.content.Context
import androidx.core.os.CancellationSignal
import com.google.android.gms.tasks.CancellationTokenSource
import logging.DeviceLogger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class CancellableTask(
    private val context: Context,
    cancellationSignal: CancellationSignal? = null,
    tokenSource: CancellationTokenSource? = null,
    private val scheduler: ScheduledExecutorService
) {

    private val future: AtomicReference<ScheduledFuture<*>?> = AtomicReference()

    private val cancellationSignalRef: AtomicReference<CancellationSignal?> = AtomicReference(cancellationSignal)
    private val tokenSourceRef: AtomicReference<CancellationTokenSource?> = AtomicReference(tokenSource)

    private val cancelled: AtomicBoolean = AtomicBoolean(false)
    private val completed: AtomicBoolean = AtomicBoolean(false)

    private fun log(message: String, exception: Throwable? = null) {
        if (exception == null) DeviceLogger.instance.logInfo(context, "[CancellableTask] $message")
        else DeviceLogger.instance.logError(context, "[CancellableTask] $message", exception)
    }

    /**
     * With both arguments null, nothing changes and an error is logged. In every case the pending
     * delayed cancel, if any, stays scheduled.
     */
    fun updateTokens(cancellationSignal: CancellationSignal?, tokenSource: CancellationTokenSource?) = apply {
        if (cancellationSignal == null && tokenSource == null) {
            log("at least one token source must be provided.", Exception("UPDATE_TOKEN_ERROR"))
            return@apply
        }
        log("updating tokens...")
        // The replaced tokens are cancelled.
        cancellationSignalRef.getAndSet(cancellationSignal)?.cancel()
        tokenSourceRef.getAndSet(tokenSource)?.cancel()
        cancelled.set(false)
        completed.set(false)
    }

    fun getCancellationSignal(): CancellationSignal? = cancellationSignalRef.get()

    fun getTokenSource(): CancellationTokenSource? = tokenSourceRef.get()

    /**
     * cancelPeriod is in seconds, so 30 fires after half a minute, and onCancel runs only if the
     * work was not completed by then.
     */
    fun scheduleCancel(cancelPeriod: Long, onCancel: (() -> Unit)? = null) {
        val cancelTask = {
            when (completed.get()) {
                false -> {
                    cancel()
                    onCancel?.invoke()
                }
                else -> log("cannot cancel current task: task already completed")
            }
        }
        // A previously scheduled cancellation is replaced.
        future.getAndSet(scheduler.schedule(
            Runnable { cancelTask() },
            cancelPeriod,
            TimeUnit.SECONDS
        ))?.cancel(false)
    }

    fun cancel() {
        log("cancel")
        runCatching {
            // getAndSet(null) cancels each token at most once, and the getters return null
            // afterwards. If an earlier step throws, the later steps are skipped and the cancelled
            // flag stays false.
            cancellationSignalRef.getAndSet(null)?.cancel()
            tokenSourceRef.getAndSet(null)?.cancel()
            cancelled.set(true)
            future.getAndSet(null)?.cancel(false)
        }.onFailure {
            log("cannot cancel current task", it)
        }
    }

    fun complete() {
        log("complete")
        // The tokens are dropped without being cancelled, unlike in cancel.
        cancellationSignalRef.set(null)
        tokenSourceRef.set(null)
        completed.set(true)
        future.getAndSet(null)?.cancel(false)
    }

    fun isCancelled() = cancelled.get()
}
