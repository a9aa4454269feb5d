/*
 * All of that work runs on Dispatchers.IO, the pool meant for blocking calls.
 */
package app.stepstate

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Where the step counter's cache, database and registry work runs.
 */
object CoroutineDispatchers {
    fun background(): CoroutineContext = Dispatchers.IO
}
