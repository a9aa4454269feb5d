/*
 * Room migration from version 4 to 5 that creates the RoomGeofenceCoordinate table.
 */
package fr.melterix.melterix_motion.sdk.storage.room;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class Migration4To5 extends Migration {

    public Migration4To5() {
        super(4, 5);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // Must match the fresh-install table definition exactly, or schema validation after
        // migrating fails.
        database.execSQL("CREATE TABLE IF NOT EXISTS `RoomGeofenceCoordinate` (`latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL, `speed` REAL, `speedAccuracy` REAL, `altitude` REAL, `date` INTEGER NOT NULL, PRIMARY KEY(`date`))");
    }

}
