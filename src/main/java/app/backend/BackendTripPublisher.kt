/*
 * Uploads a stored trip to a backend over HTTP and deletes the local copy once the server accepts
 * it. The constructor builds an OkHttp client whose interceptors set headers, pass HTTP log
 * messages to the device log and gzip request bodies. It then wires that client into Retrofit to
 * obtain the BackendApi. publish exports the trip JSON, loads the saved configuration, waits for a
 * bearer token, stores the token if it changed, and sends the upload synchronously. Every
 * exception is caught and logged, so a failed upload leaves the trip in storage.
 */
package app.backend

import android.content.Context
import app.firebase.FirebaseTokenProvider
import storage.ConfigPreferences
import app.config.StoredConfiguration
import app.api.ApiEnvironment
import app.publisher.TripPublisher
import app.scheduling.SensorGson
import storage.TripStorage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import logging.DeviceLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * timeoutSeconds sets each of the connect, write and read timeouts and also limits the wait for
 * the bearer token. With the default of 45, one publish can block for the token wait plus the
 * network timeouts.
 */
class BackendTripPublisher(
    private val context: Context,
    private val preferences: ConfigPreferences,
    storage: TripStorage,
    environment: ApiEnvironment,
    private val firebaseService: FirebaseTokenProvider,
    private val timeoutSeconds: Long = 45
) : TripPublisher(environment, storage) {

    private val retrofit: Retrofit
    private var backendApi: BackendApi

    init {
        // Interceptors run in the order they are added, so the gzip step sees a request whose
        // headers the user agent interceptor has already set.
        val okHttpBuilder = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(HttpLoggingInterceptor { logHttpMessage(it) })
            .addInterceptor(GzipRequestInterceptor())

        val httpClient = okHttpBuilder
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()

        // The system property melterix.backend.url, when set, replaces the environment's URL.
        val backendUrl = System.getProperty("melterix.backend.url") ?: when (environment) {
            ApiEnvironment.dev -> "https://backend-dev.example"
            ApiEnvironment.prod -> "https://backend.example"
        }

        // Retrofit resolves the BackendApi paths against backendUrl and uses the SensorGson
        // converter factory for request and response conversion.
        retrofit = Retrofit.Builder()
            .baseUrl(backendUrl)
            .addConverterFactory(SensorGson.converterFactory)
            .client(httpClient)
            .build()

        backendApi = retrofit.create(BackendApi::class.java)
    }

    private fun logHttpMessage(httpMessage: String) {
        DeviceLogger.logInfo(context, httpMessage)
    }

    /**
     * Blocks the calling thread through runBlocking and the synchronous execute call, so it
     * belongs off the main thread.
     */
    override fun publish(tripId: String) {
        try {
            val jsonStr = storage.exportTrip(tripId)
            if (jsonStr == null) {
                DeviceLogger.logInfo(context, "Could not find trip with id $tripId, so can't publish it...")
                return
            }

            // Only the JSON before the first "subTrips" is logged; if that key is absent,
            // substringBefore returns the whole string.
            DeviceLogger.logInfo(context, "Publishing trip $tripId\n${jsonStr.substringBefore("subTrips")}")
            val savedConfig = preferences.loadConfig()
            if (savedConfig == null) {
                DeviceLogger.logInfo(context, "Could not find saved example sdk configuration, skipping trip upload")
                return
            }

            val requestBody = jsonStr.toRequestBody("application/json".toMediaType())
            val bearerTokenAsync = firebaseService.fetchBearerToken(context)

            // withTimeoutOrNull returns null if the token is not ready within timeoutSeconds, and
            // that null takes the same skip path as a missing token.
            val bearerToken = runBlocking {
                withTimeoutOrNull(TimeUnit.SECONDS.toMillis(timeoutSeconds)) {
                    bearerTokenAsync.await()
                }
            }

            if (bearerToken == null) {
                DeviceLogger.logInfo(context, "Could not update bearer token, skipping trip upload")
                return
            }

            // The stored token is rewritten only when it differs, and the saved userId is carried
            // over unchanged.
            if (savedConfig.bearerToken != bearerToken) {
                preferences.saveConfiguration(StoredConfiguration(bearerToken, savedConfig.userId))
            }

            val call = backendApi.uploadTrip("Bearer $bearerToken", requestBody)
            val uploadResult = call.execute()

            // isSuccessful means an HTTP code from 200 to 299; only then is the trip deleted, so
            // on any other code it stays stored for a later publish.
            if (uploadResult.isSuccessful) {
                storage.deleteTrip(tripId)
                DeviceLogger.logInfo(context, "This trip was uploaded: $tripId")
            } else {
                DeviceLogger.logInfo(context, "Failed to publish: $tripId")
                DeviceLogger.logInfo(context, "Backend result")
            }
            DeviceLogger.logInfo(context, "Backend Response: HTTP CODE: ${uploadResult.code()}")
        } catch (t: Throwable) {
            DeviceLogger.logInfo(context, "Failed to upload $t")
            DeviceLogger.logError(context, t.toString(), t)
        }
    }
}
