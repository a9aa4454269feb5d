/*
 * Opens step_history.db at schema version 1 and hands out one shared StepHistoryDao over it. The
 * helper is built only inside getDao, so all callers share one helper and one DAO. The DAO maps
 * StepCountHistory rows to and from the table through plain SQLite calls.
 */
package app.steps.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The history of past days: one row per day, keyed by its date.
 */
class StepHistoryDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "step_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The date is the primary key, which is what lets insert replace a day's row instead of
        // adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS StepCountHistory (date TEXT NOT NULL PRIMARY KEY, stepCount INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        @Volatile
        private var dao: StepHistoryDao? = null

        /**
         * Double-checked: the volatile read skips the lock once the DAO exists, and the second
         * check inside the lock makes two first callers build only one DAO. The application
         * context is kept, not the caller's.
         */
        fun getDao(context: Context): StepHistoryDao = dao ?: synchronized(this) {
            dao ?: StepHistoryDao(StepHistoryDatabase(context.applicationContext)).also { dao = it }
        }
    }
}

/**
 * Blocking access to the history table; called from background coroutines only.
 */
class StepHistoryDao(private val database: SQLiteOpenHelper) {

    fun getAll(): List<StepCountHistory> =
        database.readableDatabase.query("StepCountHistory", arrayOf("stepCount", "date"), null, null, null, null, null)
            .use { cursor ->
                val histories = ArrayList<StepCountHistory>()
                while (cursor.moveToNext()) {
                    // Indexes follow the projection order above: 0 is stepCount and 1 is date.
                    histories.add(StepCountHistory(cursor.getInt(0), cursor.getString(1)))
                }
                histories
            }

    /** A second row for the same date replaces the first. */
    fun insert(history: StepCountHistory) {
        val values = ContentValues()
        values.put("stepCount", history.stepCount)
        values.put("date", history.date)
        // CONFLICT_REPLACE deletes the clashing row and inserts the new one. Example: saving 5000
        // steps for a date that holds 3000 leaves one row with 5000.
        database.writableDatabase.insertWithOnConflict("StepCountHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(histories: List<StepCountHistory>) {
        val db = database.writableDatabase
        for (history in histories) {
            // Rows are matched by date only, so the step count in each history is ignored. A date
            // with no row deletes nothing.
            db.delete("StepCountHistory", "date = ?", arrayOf(history.date))
        }
    }
}
