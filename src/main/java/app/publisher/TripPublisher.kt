/*
 * Base for trip senders: subclasses implement publish using the protected environment and storage.
 */
package app.publisher

import app.api.ApiEnvironment
import storage.TripStorage

/** Sends a stored trip to the backend of [environment]. */
abstract class TripPublisher(protected val environment: ApiEnvironment, protected val storage: TripStorage) {
    abstract fun publish(tripId: String)
}
