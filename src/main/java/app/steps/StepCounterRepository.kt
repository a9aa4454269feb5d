/*
 * Keeps step data in two stores: per-day history records reached through the DAO from
 * StepHistoryDatabase, and a single JSON snapshot of step counters in private SharedPreferences.
 * The history query and delete both load every row and filter in memory by parsing each record's
 * date string with StepCounterLogger.dateFormat, so stored dates must use that format.
 * saveStepCache and getStepCache share one preference key, so each save replaces the previous
 * snapshot.
 */
package app.steps

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import app.steps.database.StepCountHistory
import app.steps.database.StepHistoryDatabase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import logging.StepCounterLogger
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime

class StepCounterRepository(
    context: Context
) : ContextWrapper(context.applicationContext), StepRepository {

    private val tag = "AndroidStepCounterRepository"

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * One private preferences file holds the cache written by saveStepCache and read by
     * getStepCache.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("step_counting_pref", Context.MODE_PRIVATE)

    /**
     * Both bounds are widened to whole days in the default time zone. For example, a start at
     * 14:30 becomes 00:00 that day, and an end at 08:00 becomes 23:59:59.999 that day. Both ends
     * are inclusive.
     */
    override suspend fun getFootstepHistory(start: Long, end: Long): List<StepCountHistory> {
        // Convert milliseconds to DateTime
        val downloadAT = DateTime(start, DateTimeZone.getDefault()).withTime(LocalTime.MIDNIGHT)
        // End is pushed to 23:59:59.999 of its day, so every record on the end day is kept.
        val lastUpdatedAt = DateTime(end, DateTimeZone.getDefault()).withTime(23, 59, 59, 999)

        StepCounterLogger.d(this, tag, "getFootstepHistory start: $start")
        StepCounterLogger.d(this, tag, "getFootstepHistory end: $end")

        // Fetch all records from the database
        val historyList = StepHistoryDatabase.getDao(this).getAll()

        // Filter records based on the updatedAt date falling within the given range
        val filteredList = historyList.filter { history ->
            val updatedAt = DateTime.parse(history.date, StepCounterLogger.dateFormat)
            (updatedAt.isAfter(downloadAT) || updatedAt.isEqual(downloadAT)) &&
                    !updatedAt.isAfter(lastUpdatedAt)
        }

        return filteredList
    }


    override suspend fun addFootStepHistory(history: List<StepCountHistory>) {
        StepCounterLogger.d(this, tag, "addFootStepHistory histories: $history")
        val database = StepHistoryDatabase.getDao(this)
        for( item in history){
            database.insert(item)
            StepCounterLogger.d(this, tag, "Added history $item to the database.")
        }
    }


    override suspend fun saveStepCache(
        stepCountSinceBoot: Int,
        stepCountAtStartOfDay: Int,
        todayStepCount: Int,
        stepCountAtTodayReboot: Int
    ) {
        // The timestamp uses the device's default zone and the same formatter that the history
        // filters parse with.
        val updatedAtOffset = DateTime.now(DateTimeZone.getDefault())
        val updatedAt = StepCounterLogger.dateFormat.print(updatedAtOffset)
        val cacheData = StepCounterCacheData(
            updatedAt,
            stepCountSinceBoot,
            stepCountAtStartOfDay,
            todayStepCount,
            stepCountAtTodayReboot
        )
        val json = gson.toJson(cacheData)
        // apply() writes asynchronously under the same key, overwriting any earlier snapshot.
        prefs.edit().putString("step_counter_cache", json).apply()
    }

    /**
     * Returns null when nothing has been saved or the stored string is blank; otherwise the JSON
     * is mapped back onto the data class fields by name.
     */
    override suspend fun getStepCache(): StepCounterCacheData? {
        val json = prefs.getString("step_counter_cache", null)
        return if (json.isNullOrBlank()) {
            null
        } else {
            gson.fromJson(json, StepCounterCacheData::class.java)
        }
    }

    /**
     * Unlike getFootstepHistory, these bounds are compared as exact instants and are not widened
     * to day boundaries. A null end leaves the range open, so every record dated at or after start
     * is removed.
     */
    override suspend fun deleteHistory(start: Long, end: Long?) {
        StepCounterLogger.d(this, tag, "deleteHistory start: $start")
        StepCounterLogger.d(this, tag, "deleteHistory end: $end")

        // Access the database DAO
        val dao = StepHistoryDatabase.getDao(this)

        // Convert start timestamp to DateTime object
        val startDateTime = DateTime(start, DateTimeZone.getDefault())

        // Convert end timestamp to DateTime object if provided
        val endDateTime = end?.let {
            DateTime(it, DateTimeZone.getDefault())
        }

        // Fetch all records
        val records = dao.getAll()

        // Filter records in-memory
        val recordsToDelete = records.filter { history ->
            val filterDay = DateTime.parse(history.date, StepCounterLogger.dateFormat)

            // The start is inclusive, so a record dated exactly at start is deleted.
            val isAfterOrEqualStart = filterDay.isAfter(startDateTime) || filterDay.isEqual(startDateTime)
            val isBeforeOrEqualEnd = if (endDateTime != null) {
                !filterDay.isAfter(endDateTime)
            } else {
                true // If no end date, delete all after the start date
            }

            isAfterOrEqualStart && isBeforeOrEqualEnd
        }

        // Delete the filtered records
        dao.delete(recordsToDelete)

        StepCounterLogger.d(this, tag, "Deleted history count ${recordsToDelete.size} for start $start")
    }
}
