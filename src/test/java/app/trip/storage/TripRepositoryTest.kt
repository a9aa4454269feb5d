/*
 * Checks TripRepository against its Room database "trip_db". Trips are written with the same call
 * sequence the recorder uses, then read back through JSON export, the completed-trip list and the
 * in-progress trip. Other tests cover the last saved location, deletes that remove a trip's
 * sub-trips and recordings, and a migration from a hand-built version 3 schema. Repository work
 * runs through offMain, and table counts go through count, which opens the database file read-only
 * on its own.
 */
package app.trip.storage

import activities.ActivityType
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonParser
import fr.melterix.melterix_motion.sdk.data.SensorRecording.AccelerationRecording
import fr.melterix.melterix_motion.sdk.data.SensorRecording.LocationRecording
import model.Trip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tasks.ForegroundServiceTask
import java.util.concurrent.Executors

/** Room refuses the main thread, which is the test's thread under Robolectric. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

@RunWith(RobolectricTestRunner::class)
class TripRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Writes a trip with the calls TripRecorder makes; the second sub-trip has no recordings. */
    private fun recordTrip(repository: TripRepository, tripId: String, complete: Boolean = true): String {
        // Timestamps rise from 100 to 200 so the trip, both sub-trips and both recordings keep
        // their order.
        repository.startTrip(tripId, 100, ForegroundServiceTask.Geofence)
        // startSubTrip answers the generated sub-trip id that the later calls need.
        val first = repository.startSubTrip(tripId, 110, ActivityType.ON_FOOT)
        repository.addSensorRecording(tripId, first, LocationRecording(48.85, 2.35, 4f, null, null, 35.0, 120))
        repository.addSensorRecording(tripId, first, AccelerationRecording(1f, 2f, 3f, 130))
        repository.endSubTrip(tripId, first, 140)
        Thread.sleep(5)
        val second = repository.startSubTrip(tripId, 150, ActivityType.IN_VEHICLE)
        // With complete false, both the trip and its second sub-trip stay open, which is the state
        // getInProgressTrip looks for.
        if (complete) {
            repository.endSubTrip(tripId, second, 190)
            repository.endTrip(tripId, 200)
        }
        // Returns the second sub-trip's id so a test can close it later.
        return second
    }

    @Test
    fun recordedTripIsExportedAsJsonWithEverySubTripAndRecording() = offMain {
        val repository = TripRepository(context)
        recordTrip(repository, "100")
        // exportTrip answers a JSON string for a known id and null for an unknown one.
        val json = JsonParser.parseString(repository.exportTrip("100")).asJsonObject
        assertEquals("100", json["tripId"].asString)
        assertEquals(200L, json["endDate"].asLong)
        val subTrips = json["subTrips"].asJsonArray.map { it.asJsonObject }
        // Sub-trips come out in start order, with activities written as enum names.
        assertEquals(listOf("ON_FOOT", "IN_VEHICLE"), subTrips.map { it["estimatedActivity"].asString })
        val recordings = subTrips[0]["sensorData"].asJsonArray.map { it.asJsonObject }
        // Each recording carries a "type" naming its class, and its fields, such as latitude and
        // date, sit beside it at the same level.
        assertEquals(listOf("LocationRecording", "AccelerationRecording"), recordings.map { it["type"].asString })
        assertEquals(48.85, recordings[0]["latitude"].asDouble, 0.0)
        assertEquals(120L, recordings[0]["date"].asLong)
        // A sub-trip with no recordings exports an empty sensorData array rather than leaving it
        // out.
        assertEquals(0, subTrips[1]["sensorData"].asJsonArray.size())
        assertNull(repository.exportTrip("unknown"))
    }

    @Test
    fun onlyCompletedTripsAreListedAndTheOpenOneIsResumed() = offMain {
        val repository = TripRepository(context)
        val subTripId = recordTrip(repository, "100", complete = false)
        // A trip that is still open is not listed. Instead it is reported as in progress, with its
        // open sub-trip's id and activity.
        assertEquals(emptyList<String>(), repository.getTripIds())
        assertEquals(Trip("100", subTripId, ActivityType.IN_VEHICLE), repository.getInProgressTrip())

        // An open trip without an open sub-trip is closed and not resumed.
        repository.endSubTrip("100", subTripId, 190)
        // After its last sub-trip is closed, the trip is no longer in progress and now appears in
        // the list.
        assertNull(repository.getInProgressTrip())
        assertEquals(listOf("100"), repository.getTripIds())
    }

    @Test
    fun latestGeofenceCentreWinsAndClearingIsSeparateFromTrips() = offMain {
        val repository = TripRepository(context)
        // The second save replaces the first completely: its nulls for accuracy, speed accuracy
        // and altitude come back as null rather than keeping the earlier values.
        repository.saveLocation(LocationRecording(1.0, 1.0, 1f, 1f, 1f, 1.0, 1000))
        repository.saveLocation(LocationRecording(2.0, 3.0, null, 5f, null, null, 2000))
        // Recording a trip does not touch the saved location, which still reads as the 2000 save.
        recordTrip(repository, "100")
        val centre = repository.getLastLocation()!!
        assertEquals(listOf(2.0, 3.0, null, 5f, null, null, 2000L),
            with(centre) { listOf(latitude, longitude, accuracy, speed, speedAccuracy, altitude, date) })

        repository.clearTrips()
        // clearTrips empties all three trip tables but leaves the saved location, which still has
        // date 2000.
        assertEquals(listOf(0L, 0L, 0L), listOf("RoomTrip", "RoomSubTrip", "RoomSubTripSensorData").map(::count))
        assertEquals(2000L, repository.getLastLocation()!!.date)
        repository.clearLastLocation()
        // Only clearLastLocation removes the saved location.
        assertNull(repository.getLastLocation())
    }

    @Test
    fun deletedTripTakesItsSubTripsAndRecordingsAlong() = offMain {
        val repository = TripRepository(context)
        recordTrip(repository, "100")
        repository.deleteTrip("100")
        // Deleting one trip also removes its sub-trips and recordings from their own tables.
        assertEquals(listOf(0L, 0L, 0L), listOf("RoomTrip", "RoomSubTrip", "RoomSubTripSensorData").map(::count))
    }

    @Test
    fun version3DatabaseOpensAtVersion5WithItsRows() {
        // Builds the version 3 schema by hand under the name Room opens: one trip, one sub-trip
        // and one recording stored as JSON text, with no location table. Setting the version to 3
        // makes Room migrate the file when the repository opens it.
        context.openOrCreateDatabase("trip_db", 0, null).use { db ->
            db.execSQL("CREATE TABLE `RoomTrip` (`id` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `RoomSubTrip` (`id` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, `estimatedActivity` TEXT NOT NULL, `tripId` TEXT NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `RoomSubTripSensorData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `subTripId` TEXT NOT NULL, `recording` TEXT NOT NULL)")
            db.execSQL("INSERT INTO `RoomTrip` (`id`, `startDate`, `endDate`) VALUES (?, ?, ?)", arrayOf("7", 10, 20))
            db.execSQL("INSERT INTO `RoomSubTrip` VALUES (?, ?, ?, ?, ?)", arrayOf("8", 10, 20, "ON_BICYCLE", "7"))
            db.execSQL("INSERT INTO `RoomSubTripSensorData` (`tripId`, `subTripId`, `recording`) VALUES (?, ?, ?)", arrayOf("7", "8", "{\"date\":15}"))
            db.version = 3
        }
        // Opening the repository is Room work, so it runs off the main thread like the other
        // tests.
        offMain {
            val repository = TripRepository(context)
            assertEquals(listOf("7"), repository.getTripIds())
            val subTrip = JsonParser.parseString(repository.exportTrip("7")).asJsonObject["subTrips"].asJsonArray[0].asJsonObject
            assertEquals("ON_BICYCLE", subTrip["estimatedActivity"].asString)
            // The recording's JSON survives the migration and still exports date 15. The migrated
            // database has no saved location.
            assertEquals(15L, subTrip["sensorData"].asJsonArray[0].asJsonObject["date"].asLong)
            assertNull(repository.getLastLocation())
        }
    }

    // Opens the database file read-only and counts rows directly. Table names are back-quoted and
    // match the entity names used in the migration test.
    private fun count(table: String): Long =
        SQLiteDatabase.openDatabase(context.getDatabasePath("trip_db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.compileStatement("SELECT COUNT(*) FROM `$table`").simpleQueryForLong()
        }
}
