/*
 * Helpers that complete a worker's SettableFuture with a success or failure Result and report
 * whether this call was the one that set it, plus the prefixed log tag that tag exposes.
 */
package workers

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

/**
 * tagWithPrefix adds WorkManager's log prefix to the name.
 */
private val TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr")

internal val tag: String
    get() = TAG

/**
 * set returns false if the future was already completed or cancelled, so only the first result
 * sticks.
 */
internal fun completeWithSuccess(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.setSuccessResult()
}

/**
 * Same first-result rule as completeWithSuccess.
 */
internal fun completeWithFailure(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.setFailureResult()
}

private fun SettableFuture<ListenableWorker.Result>.setSuccessResult(): Boolean {
    return set(ListenableWorker.Result.success())
}

private fun SettableFuture<ListenableWorker.Result>.setFailureResult(): Boolean {
    return set(ListenableWorker.Result.failure())
}
