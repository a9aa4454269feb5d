/*
 * Runs BackendTripPublisher against a local TripBackendServer under Robolectric. Each test stores
 * one completed trip, id 100 with one ON_FOOT sub-trip, and publishes it. An upload happens only
 * with a saved configuration and a signed-in token provider, and is accepted only when the bearer
 * token matches the server's. An accepted trip is removed from the repository and its token kept
 * in the configuration; a refused one stays stored.
 */
package app.backend

import activities.ActivityType
import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.firebase.FirebaseTokenProvider
import app.trip.storage.TripRepository
import app.trip.storage.offMain
import backend.TripBackendServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.ConfigPreferences

@RunWith(RobolectricTestRunner::class)
class BackendTripPublisherTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Fetched once per test instance; the accepting tests hand the same value to the server so the
     * upload's token matches.
     */
    private val token = runBlocking { FirebaseTokenProvider.fetchBearerToken(context).await() }!!
    private val preferences = ConfigPreferences(context)
    private var server: TripBackendServer? = null

    /**
     * Resets what the tests change: the server, the provider's signed-in flag and the backend URL
     * property, so no setting carries into the next test.
     */
    @After
    fun stopServer() {
        server?.shutdown()
        FirebaseTokenProvider.signedIn = true
        System.clearProperty("melterix.backend.url")
    }

    /** Stores a completed trip, publishes it to a server that expects [serverToken], and answers the server and repository. */
    private fun publish(serverToken: String): Pair<TripBackendServer, TripRepository> {
        val backend = TripBackendServer(serverToken).also { server = it }
        // start answers the server's URL, and the publisher finds it through this system property.
        System.setProperty("melterix.backend.url", backend.start())
        return offMain {
            val repository = TripRepository(context)
            repository.startTrip("100", 100, null)
            val subTripId = repository.startSubTrip("100", 110, ActivityType.ON_FOOT)
            repository.endSubTrip("100", subTripId, 150)
            repository.endTrip("100", 200)
            BackendTripPublisher(context, preferences, repository, ApiEnvironment.prod, FirebaseTokenProvider).publish("100")
            backend to repository
        }
    }

    @Test
    fun publishUploadsTheTripWithTheBearerTokenAndDeletesIt() {
        preferences.save(SdkConfiguration("key", ApiEnvironment.prod))
        val (backend, repository) = publish(token)
        val trip = backend.trips.single()
        assertEquals("100", trip["tripId"].asString)
        assertEquals("ON_FOOT", trip["subTrips"].asJsonArray[0].asJsonObject["estimatedActivity"].asString)
        assertNull(offMain { repository.exportTrip("100") })
        assertEquals(token, preferences.loadConfig()!!.bearerToken)
    }

    @Test
    fun refusedUploadKeepsTheTrip() {
        preferences.save(SdkConfiguration("key", ApiEnvironment.prod))
        val (backend, repository) = publish("another token")
        assertEquals(0, backend.trips.size)
        assertNotNull(offMain { repository.exportTrip("100") })
    }

    @Test
    fun withoutConfigurationOrTokenNothingIsUploaded() {
        // No configuration has been saved yet, so this publish uploads nothing despite a matching
        // token; the second publish has configuration but signedIn is false.
        val (backend, repository) = publish(token)
        assertEquals(0, backend.trips.size)
        preferences.save(SdkConfiguration("key", ApiEnvironment.prod))
        FirebaseTokenProvider.signedIn = false
        BackendTripPublisher(context, preferences, repository, ApiEnvironment.prod, FirebaseTokenProvider).publish("100")
        assertEquals(0, backend.trips.size)
        assertNotNull(offMain { repository.exportTrip("100") })
    }
}
