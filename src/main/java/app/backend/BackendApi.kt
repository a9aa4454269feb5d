/*
 * Retrofit POSTs each trip's raw body to trips, with the caller supplying the whole Authorization
 * header value.
 */
package app.backend

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The trip backend's upload call. */
interface BackendApi {
    @POST("trips")
    fun uploadTrip(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<Unit>
}
