/*
 * Room migration from schema version 3 to 4 that adds the nullable triggeredBy text column to
 * RoomTrip, leaving existing rows with NULL there.
 */
package fr.melterix.melterix_motion.sdk.storage.room;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class Migration3To4 extends Migration {

    public Migration3To4() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `RoomTrip` "
                + "ADD COLUMN `triggeredBy` TEXT DEFAULT NULL");
    }

}
