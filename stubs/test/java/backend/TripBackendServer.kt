// Stand-in for the trip backend (not reachable here): a small HTTP server on loopback, built on okhttp's
// MockWebServer. It checks the bearer token, un-gzips and parses each uploaded trip, and keeps it.
// BackendTripPublisher sends to it when the system property melterix.backend.url holds its url().
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.GzipSource
import okio.buffer
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Accepts `POST /trips` carrying "Bearer [token]"; a wrong token answers 401, a body not gzip'd 415,
 * one that is no trip JSON 400. */
class TripBackendServer(private val token: String) {
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }

    /** The trips received, in order. */
    val trips: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Starts on a free loopback port and answers the base URL. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/trips") return MockResponse().setResponseCode(404)
        if (request.getHeader("Authorization") != "Bearer $token") return MockResponse().setResponseCode(401)
        if (request.getHeader("Content-Encoding") != "gzip") return MockResponse().setResponseCode(415)
        val trip = runCatching { JsonParser.parseString(GzipSource(request.body).buffer().readUtf8()).asJsonObject }.getOrNull()
        if (trip == null || !trip.has("tripId")) return MockResponse().setResponseCode(400)
        trips += trip
        return MockResponse().setResponseCode(201)
    }
}
