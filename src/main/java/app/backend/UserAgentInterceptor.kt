/*
 * Sets the user-agent header, built from an SDK name and the device's Android API level, and sets
 * content-type to application/json on every request. header() replaces any value already present.
 */
package app.backend

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder()
            .header("user-agent", "ExampleSdk/1.13.0 Android/" + Build.VERSION.SDK_INT)
            .header("content-type", "application/json")
            .build()

        return chain.proceed(request)
    }
}
