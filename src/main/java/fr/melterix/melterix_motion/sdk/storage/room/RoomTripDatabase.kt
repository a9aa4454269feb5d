/*
 * Declares the Room database base type that exposes the trip data access object.
 */
package fr.melterix.melterix_motion.sdk.storage.room

import androidx.room.RoomDatabase
import app.trip.storage.TripDao

abstract class RoomTripDatabase : RoomDatabase() {
    companion object {}

    abstract fun tripDao(): TripDao
}
