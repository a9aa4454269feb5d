/*
 * Keeps trips, their sub-trips, per-sub-trip sensor recordings and a stored location in a Room
 * database behind the TripStorage interface. A trip is opened with startTrip, then startSubTrip
 * adds a sub-trip with no end date, addSensorRecording stores each recording as a Gson JSON
 * string, and endSubTrip and endTrip later fill in the end dates. exportTrip reads a trip and its
 * sub-trips back and writes them out as one JSON text through buildJson. When a row is missing,
 * the methods log an IllegalStateException through DeviceLogger instead of throwing it, and the
 * export methods return null.
 */
package app.trip.storage

import android.content.Context
import app.scheduling.SensorGson
import storage.TripStorage
import activities.ActivityType
import tasks.ForegroundServiceTask
import model.Trip
import app.trip.model.GeofenceCoordinate
import app.trip.model.SubTrip
import app.trip.model.SubTripSensorData
import app.trip.model.TripEntity
import fr.melterix.melterix_motion.sdk.data.SensorRecording
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import fr.melterix.melterix_motion.sdk.storage.room.RoomTripDatabase
import logging.DeviceLogger
import androidx.room.Room
import java.util.concurrent.TimeUnit

class TripRepository(
    private val context: Context,
    database: RoomTripDatabase? = null,
) : TripStorage {

    /**
     * An injected database takes the place of the default one. The default enables multi-instance
     * invalidation so that other processes with the same database see changes, and it drops and
     * recreates the tables when migrating from schema version 1.
     */
    private val db = database ?: Room.databaseBuilder(
        context.applicationContext,
        RoomTripDatabase::class.java,
        "trip_db"
    ).enableMultiInstanceInvalidation()
        .fallbackToDestructiveMigrationFrom(1)
        .build()
    private val dao: TripDao = db.tripDao()

    override fun getTripIds(): List<String> {
        return dao.getTrips().map { it.id }
    }

    override fun clearTrips() {
        dao.clearTrips()
    }

    override fun deleteTrip(tripId: String) {
        dao.deleteTrip(tripId)
    }

    override fun exportTrip(tripId: String): String? {
        // Get trip info
        val trip = dao.getTrip(tripId)
        if (trip == null) {
            val exception = IllegalStateException("Could not find trip with id $tripId")
            DeviceLogger.logError(context, exception.message.orEmpty(), exception)
            return null
        }

        // Get sub trip with sensor data
        val subTripWithSensorRecordings = dao.getSubTripsWithSensorData(trip.id)
            .takeIf { it.isNotEmpty() }
            ?: run {
                val exception = IllegalStateException("Trip with id $tripId does not have sub trips.")
                DeviceLogger.logError(context, exception.message.orEmpty(), exception)
                // This return inside run leaves exportTrip itself, not just the lambda.
                return null
            }

        return buildJson(trip, subTripWithSensorRecordings)
    }

    override fun addSensorRecording(
        tripId: String,
        subTripId: String,
        sensorRecording: SensorRecording
    ) {
        // The recording is stored as ready JSON text, which buildJson later places into the output
        // without parsing it again.
        val data = SensorGson.gson.toJson(sensorRecording)
        dao.insertSensorData(SubTripSensorData(tripId = tripId, subTripId = subTripId, data = data))
    }

    override fun getLastLocation(): LocationRecording? {
        // The stored date becomes the recording's time field.
        return dao.getLastLocation()?.let {
            LocationRecording(
                latitude = it.latitude,
                longitude = it.longitude,
                accuracy = it.accuracy,
                speed = it.speed,
                speedAccuracy = it.speedAccuracy,
                altitude = it.altitude,
                time = it.date
            )
        }
    }

    override fun clearLastLocation() {
        dao.clearLocations()
    }

    override fun endSubTrip(tripId: String, subTripId: String, endDate: Long) {
        dao.getSubTrip(tripId, subTripId)?.let {
            dao.updateSubTrip(it.copy(endDate = endDate))
        } ?: run {
            val exception = IllegalStateException(
                "Could not find sub trip of id $subTripId for trip $tripId"
            )
            DeviceLogger.logError(context, exception.message.orEmpty(), exception)
        }
    }

    override fun getInProgressTrip(): Trip? {
        return dao.getInProgressTripId()?.let { inProgressTripId ->
            dao.getActiveSubTrip(inProgressTripId)?.let { subTrip ->
                Trip(
                    tripId = inProgressTripId,
                    subTripId = subTrip.id,
                    activity = subTrip.activityType,
                )
            } ?: run {
                // An open trip with no active sub-trip is closed at the current time before null
                // is returned, so callers never get a Trip without a subTripId.
                endTrip(inProgressTripId, System.currentTimeMillis())
                val exception =
                    IllegalStateException("Trip with id $inProgressTripId does not have in progress sub trips.")
                DeviceLogger.logError(context, exception.message.orEmpty(), exception)
                null
            }
        }
    }

    override fun endTrip(tripId: String, endDate: Long) {
        dao.getTrip(tripId)?.let {
            dao.updateTrip(it.copy(endDate = endDate))
        } ?: run {
            val exception = IllegalStateException("Could not find trip with id $tripId")
            DeviceLogger.logError(context, exception.message.orEmpty(), exception)
        }
    }

    override fun saveLocation(coordinate: LocationRecording) {
        dao.insertLocation(
            GeofenceCoordinate(
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
                accuracy = coordinate.accuracy,
                speed = coordinate.speed,
                speedAccuracy = coordinate.speedAccuracy,
                altitude = coordinate.altitude,
                date = coordinate.date
            ),
        )
    }

    override fun startSubTrip(
        tripId: String,
        startDate: Long,
        estimatedActivity: ActivityType
    ): String {
        // The id is the current time plus one second, written as decimal text; at 1700000000000 ms
        // it is "1700000001000". Two calls within the same millisecond produce the same id.
        val subTrip = SubTrip(
            id = (System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(1))
                .toString(),
            startDate = startDate,
            endDate = null,
            activityType = estimatedActivity,
            tripId = tripId,
        )

        dao.insertSubTrip(subTrip)
        return subTrip.id
    }

    override fun flushDatabase() {
        // Unlike clearTrips and clearLocations, this empties every table in the database at once.
        db.clearAllTables()
    }

    /**
     * The task name goes into triggeredBy, which is null when no task is given.
     */
    override fun startTrip(tripId: String, startTimeMillis: Long, task: ForegroundServiceTask?) {
        dao.insertTrip(
            TripEntity(
                id = tripId,
                startDate = startTimeMillis,
                endDate = null,
                triggeredBy = task?.name,
            ),
        )
    }

    companion object TripJsonBuilder {
        /**
         * Builds the JSON by string concatenation. Numbers are written as they are, and a null
         * endDate becomes the JSON literal null through string templating. Each sensorData array
         * is the stored JSON strings joined with ", ".
         */
        fun buildJson(
            trip: TripEntity,
            subTripWithSensorRecordings: Map<SubTrip, List<SubTripSensorData>>,
        ): String {
            val json = StringBuilder().apply {
                appendLine("{")
                appendLine("\"tripId\" : \"${trip.id}\",")
                appendLine("\"startDate\" : ${trip.startDate},")
                appendLine("\"endDate\" : ${trip.endDate},")
                appendLine("\"subTrips\": [")
                // Iteration follows the map's own order, which comes from the DAO.
                subTripWithSensorRecordings.onEachIndexed { index, (subTrip, sensorData) ->
                    val subTripString = sensorData.map { it.data }

                    appendLine("{")
                    appendLine("\"startDate\" : ${subTrip.startDate},")
                    appendLine("\"endDate\" : ${subTrip.endDate},")
                    appendLine("\"estimatedActivity\" : \"${subTrip.activityType.name}\",")
                    appendLine("\"sensorData\" : [${subTripString.joinToString()}]")
                    // Only the last sub-trip closes without a trailing comma. With two sub-trips,
                    // index 0 writes "}," and index 1 writes "}", which keeps the array valid.
                    if (index < subTripWithSensorRecordings.size - 1) {
                        appendLine("},")
                    } else {
                        appendLine("}")
                    }
                }
                appendLine("]")
                appendLine("}")
            }

            return json.toString()
        }
    }
}
