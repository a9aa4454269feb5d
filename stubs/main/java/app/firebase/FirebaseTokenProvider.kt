// Stand-in for Firebase (crash reports, analytics, sign-in token), which is not rebuilt: events, logs and exceptions go to the Android log.
package app.firebase

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.UUID

object FirebaseTokenProvider {
    private const val TAG = "FirebaseTokenProvider"

    /** The stand-in's sign-in token: made once per process, kept in memory only. */
    private val token: String by lazy { UUID.randomUUID().toString() }

    /** Whether a user is signed in; only a test's own call sets it to false. */
    @Volatile
    var signedIn = true

    fun trackEvent(context: Context, event: String) {
        Log.i(TAG, "event $event (${context.packageName})")
    }

    fun log(context: Context?, message: String) {
        Log.i(TAG, message)
    }

    fun recordException(context: Context?, exception: Throwable) {
        Log.e(TAG, "recorded exception", exception)
    }

    fun fetchBearerToken(context: Context): Deferred<String?> = CompletableDeferred(if (signedIn) token else null)
}
