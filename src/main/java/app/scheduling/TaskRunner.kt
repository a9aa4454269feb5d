package app.scheduling

import java.util.concurrent.Executor

/** Runs callbacks one at a time on its own thread. */
interface TaskRunner : Executor {

    /** delay is in seconds; null runs the callback as soon as the thread is free. */
    fun postCallback(callback: Runnable, delay: Long?)
}
