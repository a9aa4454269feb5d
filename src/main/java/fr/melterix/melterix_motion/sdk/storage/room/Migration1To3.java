/*
 * Room migration from schema version 1 straight to 3; migrate runs no SQL, so the database only
 * has its version number raised.
 */
package fr.melterix.melterix_motion.sdk.storage.room;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class Migration1To3 extends Migration {

    public Migration1To3() {
        super(1, 3);
    }

    // No schema change between versions 1 and 3.
    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {

    }

}
