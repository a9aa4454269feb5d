package fr.melterix.melterix_motion.sdk.storage.room

import m0.k0_2
import app.trip.storage.TripDao

internal abstract class RoomTripDatabase : k0_2() {
    companion object

    /**
     * Trip data access goes through this DAO.
     */
    abstract fun tripDao(): TripDao
}
