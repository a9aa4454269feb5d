/*
 * Implements TripDao on a RoomDatabase. Inserts and updates go through entity adapters that bind a
 * model's fields to fixed SQL, deletes go through shared prepared statements, and reads go through
 * pooled queries whose cursors are mapped back into the model classes. Every write runs in its own
 * transaction, and every read closes its cursor and releases its query in a finally block. The
 * constructor builds all adapters and statements once, and later calls only reuse them.
 */
package app.trip.storage;

import activities.ActivityType;
import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.trip.model.GeofenceCoordinate;
import app.trip.model.SubTrip;
import app.trip.model.SubTripSensorData;
import app.trip.model.TripEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TripDao for RoomTripDatabase_Impl, written by hand in the form of Room's generated DAOs. Every
 * value goes into the SQL as a bound parameter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TripDaoImpl implements TripDao {
  // The database that every adapter, statement and query here runs on; it also owns the
  // transactions.
  private final RoomDatabase __db;

  // Insert adapters: each pairs one INSERT with a bind method that fills its placeholders in
  // column order.
  private final EntityInsertionAdapter<TripEntity> __insertionAdapterOfTripEntity;

  private final EntityInsertionAdapter<SubTrip> __insertionAdapterOfSubTrip;

  private final EntityInsertionAdapter<SubTripSensorData> __insertionAdapterOfSubTripSensorData;

  private final EntityInsertionAdapter<GeofenceCoordinate> __insertionAdapterOfGeofenceCoordinate;

  // Update adapters bind the new values first and the row's id last, for the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<TripEntity> __updateAdapterOfTripEntity;

  private final EntityDeletionOrUpdateAdapter<SubTrip> __updateAdapterOfSubTrip;

  // Per-trip deletes, each taking the trip id as its only parameter; deleteTrip runs all three
  // through execute.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTrip;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSubTrips;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSensorData;

  // Whole-table deletes with no parameters, so execute is given a null trip id for them.
  private final SharedSQLiteStatement __preparedStmtOfClearTrips;

  private final SharedSQLiteStatement __preparedStmtOfClearSubTrips;

  private final SharedSQLiteStatement __preparedStmtOfClearSensorData;

  private final SharedSQLiteStatement __preparedStmtOfClearLocations;

  // Builds every adapter and statement up front, each tied to __db, so the DAO methods only reuse
  // them.
  public TripDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTripEntity = new EntityInsertionAdapter<TripEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // ABORT means a row that breaks a table constraint fails the statement and insert throws,
        // so insertTrip never marks its transaction successful and nothing is kept.
        return "INSERT OR ABORT INTO `RoomTrip` (`id`,`startDate`,`endDate`,`triggeredBy`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final TripEntity entity) {
        bindTrip(statement, entity);
      }
    };
    this.__insertionAdapterOfSubTrip = new EntityInsertionAdapter<SubTrip>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // estimatedActivity receives the ActivityType's name, which bindSubTrip binds at index 4.
        return "INSERT OR ABORT INTO `RoomSubTrip` (`id`,`startDate`,`endDate`,`estimatedActivity`,`tripId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final SubTrip entity) {
        bindSubTrip(statement, entity);
      }
    };
    this.__insertionAdapterOfSubTripSensorData = new EntityInsertionAdapter<SubTripSensorData>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id column is not bound here; it is the column that getSubTripsWithSensorData sorts
        // recordings by.
        return "INSERT OR ABORT INTO `RoomSubTripSensorData` (`tripId`,`subTripId`,`recording`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final SubTripSensorData entity) {
        statement.bindString(1, entity.getTripId());
        statement.bindString(2, entity.getSubTripId());
        // All three are bound with bindString, which the non-null Kotlin String types of
        // SubTripSensorData always supply.
        statement.bindString(3, entity.getData());
      }
    };
    // The date is the primary key: a centre stored again with the same date replaces the old row.
    this.__insertionAdapterOfGeofenceCoordinate = new EntityInsertionAdapter<GeofenceCoordinate>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `RoomGeofenceCoordinate` (`latitude`,`longitude`,`accuracy`,`speed`,`speedAccuracy`,`altitude`,`date`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final GeofenceCoordinate entity) {
        statement.bindDouble(1, entity.getLatitude());
        statement.bindDouble(2, entity.getLongitude());
        // accuracy, speed and speedAccuracy are Floats, and bindNullable binds them as doubles, or
        // as NULL when absent. Example: accuracy 4.0f binds 4.0 at index 3, and a null speed binds
        // NULL at 4.
        bindNullable(statement, 3, entity.getAccuracy());
        bindNullable(statement, 4, entity.getSpeed());
        bindNullable(statement, 5, entity.getSpeedAccuracy());
        bindNullable(statement, 6, entity.getAltitude());
        statement.bindLong(7, entity.getDate());
      }
    };
    this.__updateAdapterOfTripEntity = new EntityDeletionOrUpdateAdapter<TripEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, the id included, on the row whose id matches, so the id is
        // bound twice. An id that has no row changes nothing and raises no error.
        return "UPDATE OR ABORT `RoomTrip` SET `id` = ?,`startDate` = ?,`endDate` = ?,`triggeredBy` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final TripEntity entity) {
        bindTrip(statement, entity);
        // Index 5 is the WHERE id; bindTrip has already filled 1 to 4.
        statement.bindString(5, entity.getId());
      }
    };
    this.__updateAdapterOfSubTrip = new EntityDeletionOrUpdateAdapter<SubTrip>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `RoomSubTrip` SET `id` = ?,`startDate` = ?,`endDate` = ?,`estimatedActivity` = ?,`tripId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final SubTrip entity) {
        bindSubTrip(statement, entity);
        // Index 6 is the WHERE id, after bindSubTrip's five values.
        statement.bindString(6, entity.getId());
      }
    };
    // The three delete-by-trip statements each have a single placeholder for the trip id; the
    // clear statements that follow have none.
    this.__preparedStmtOfDeleteTrip = statement("DELETE FROM `RoomTrip` WHERE `id` = ?");
    this.__preparedStmtOfDeleteSubTrips = statement("DELETE FROM `RoomSubTrip` WHERE `tripId` = ?");
    this.__preparedStmtOfDeleteSensorData = statement("DELETE FROM `RoomSubTripSensorData` WHERE `tripId` = ?");
    this.__preparedStmtOfClearTrips = statement("DELETE FROM `RoomTrip`");
    this.__preparedStmtOfClearSubTrips = statement("DELETE FROM `RoomSubTrip`");
    this.__preparedStmtOfClearSensorData = statement("DELETE FROM `RoomSubTripSensorData`");
    this.__preparedStmtOfClearLocations = statement("DELETE FROM `RoomGeofenceCoordinate`");
  }

  @Override
  public List<TripEntity> getTrips() {
    // acquire takes a pooled query sized for zero arguments. Rows still open are skipped by the
    // endDate test.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `RoomTrip` WHERE `endDate` IS NOT NULL ORDER BY `startDate`", 0);
    final Cursor _cursor = query(_statement);
    try {
      // The cursor count sizes the list up front; readTrip finds columns by name, which suits
      // SELECT *.
      final List<TripEntity> _result = new ArrayList<TripEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readTrip(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, on success and on exception
      // alike.
      _cursor.close();
      _statement.release();
    }
  }

  // All three tables are emptied in one transaction; if any delete fails, none of them is emptied.
  @Override
  public void clearTrips() {
    // The schema has no foreign keys, so a trip's sub-trips and recordings are deleted with it.
    execute(null, __preparedStmtOfClearTrips, __preparedStmtOfClearSubTrips, __preparedStmtOfClearSensorData);
  }

  @Override
  public void deleteTrip(final String tripId) {
    // The trip row, its sub-trips and its recordings go in one transaction, so a failure keeps all
    // three. A trip id with no rows deletes nothing and still succeeds.
    execute(tripId, __preparedStmtOfDeleteTrip, __preparedStmtOfDeleteSubTrips, __preparedStmtOfDeleteSensorData);
  }

  @Override
  public TripEntity getTrip(final String tripId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `RoomTrip` WHERE `id` = ?", 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = query(_statement);
    try {
      // Only the first row is read; no match gives null.
      return _cursor.moveToFirst() ? readTrip(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateTrip(final TripEntity trip) {
    // Room's check that this blocking call is not made inside a suspending transaction. The update
    // then runs in a transaction of its own that commits only if handle returns.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTripEntity.handle(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTrip(final TripEntity trip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A thrown insert skips setTransactionSuccessful, so endTransaction rolls the insert back.
      __insertionAdapterOfTripEntity.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String getInProgressTripId() {
    // Only the id is selected, at index 0. With several open trips the latest start wins, and with
    // none the result is null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `id` FROM `RoomTrip` WHERE `endDate` IS NULL ORDER BY `startDate` DESC LIMIT 1", 0);
    final Cursor _cursor = query(_statement);
    try {
      return _cursor.moveToFirst() ? _cursor.getString(0) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SubTrip getActiveSubTrip(final String tripId) {
    // The columns are listed in the positional order that readSubTrip expects.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `id`, `startDate`, `endDate`, `estimatedActivity`, `tripId` FROM `RoomSubTrip` WHERE `tripId` = ? AND `endDate` IS NULL ORDER BY `startDate` DESC LIMIT 1", 1);
    _statement.bindString(1, tripId);
    return querySubTrip(_statement);
  }

  @Override
  public SubTrip getSubTrip(final String tripId, final String subTripId) {
    // Matching both ids returns null for a sub-trip id that belongs to another trip.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `id`, `startDate`, `endDate`, `estimatedActivity`, `tripId` FROM `RoomSubTrip` WHERE `tripId` = ? AND `id` = ?", 2);
    _statement.bindString(1, tripId);
    _statement.bindString(2, subTripId);
    return querySubTrip(_statement);
  }

  @Override
  public void updateSubTrip(final SubTrip subTrip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is found by the sub-trip id alone, the last bound value.
      __updateAdapterOfSubTrip.handle(subTrip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertSubTrip(final SubTrip subTrip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A duplicate sub-trip that breaks a constraint aborts here and nothing is stored.
      __insertionAdapterOfSubTrip.insert(subTrip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Map<SubTrip, List<SubTripSensorData>> getSubTripsWithSensorData(final String tripId) {
    // Both tables have id and tripId, so the columns are named one by one. The left join keeps a
    // sub-trip that has no recordings, with an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `s`.`id`, `s`.`startDate`, `s`.`endDate`, `s`.`estimatedActivity`, `s`.`tripId`, `d`.`recording` FROM `RoomSubTrip` AS `s` LEFT JOIN `RoomSubTripSensorData` AS `d` ON `d`.`subTripId` = `s`.`id` WHERE `s`.`tripId` = ? ORDER BY `s`.`startDate`, `s`.`id`, `d`.`id`", 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = query(_statement);
    try {
      // A LinkedHashMap keeps keys in first-seen order, which the ORDER BY makes start order.
      final Map<SubTrip, List<SubTripSensorData>> _result = new LinkedHashMap<SubTrip, List<SubTripSensorData>>();
      while (_cursor.moveToNext()) {
        // Each row repeats its sub-trip's columns. SubTrip is a data class, so equal rows give
        // equal keys and get finds the list made for an earlier row. Example: a sub-trip with two
        // recordings yields two rows, one key and a list of two.
        final SubTrip _key = readSubTrip(_cursor);
        List<SubTripSensorData> _values = _result.get(_key);
        if (_values == null) {
          _values = new ArrayList<SubTripSensorData>();
          _result.put(_key, _values);
        }
        // A NULL recording marks the left join's row for a sub-trip with no recordings, so the key
        // keeps its empty list and nothing is added.
        if (!_cursor.isNull(5)) {
          // tripId and subTripId are taken from the sub-trip, since only the recording column is
          // selected from the data table.
          _values.add(new SubTripSensorData(_key.getTripId(), _key.getId(), _cursor.getString(5)));
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertSensorData(final SubTripSensorData sensorData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same single-row transaction as the other inserts; the recording's id is not bound, so the
      // table assigns it.
      __insertionAdapterOfSubTripSensorData.insert(sensorData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public GeofenceCoordinate getLastLocation() {
    // Latest date first, one row; an empty table gives null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `RoomGeofenceCoordinate` ORDER BY `date` DESC LIMIT 1", 0);
    final Cursor _cursor = query(_statement);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // The nullable columns are looked up once so each can be tested with isNull before reading,
      // and a NULL becomes null instead of a number.
      final int _accuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _speed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _speedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "speedAccuracy");
      final int _altitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      return new GeofenceCoordinate(
          _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "latitude")),
          _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "longitude")),
          _cursor.isNull(_accuracy) ? null : _cursor.getFloat(_accuracy),
          _cursor.isNull(_speed) ? null : _cursor.getFloat(_speed),
          _cursor.isNull(_speedAccuracy) ? null : _cursor.getFloat(_speedAccuracy),
          _cursor.isNull(_altitude) ? null : _cursor.getDouble(_altitude),
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "date")));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertLocation(final GeofenceCoordinate coordinate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // REPLACE keeps one row per date, so storing the same centre twice leaves a single row.
      __insertionAdapterOfGeofenceCoordinate.insert(coordinate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearLocations() {
    // A null trip id is passed because this statement has no placeholder.
    execute(null, __preparedStmtOfClearLocations);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters: ActivityType is stored through its name, and every other field binds as
    // a plain value.
    return Collections.emptyList();
  }

  // Wraps fixed SQL in a SharedSQLiteStatement, which reuses one compiled statement across calls
  // through acquire and release.
  private SharedSQLiteStatement statement(final String sql) {
    return new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return sql;
      }
    };
  }

  /** Runs the statements in one transaction, each with the trip id as its parameter when given. */
  private void execute(final String tripId, final SharedSQLiteStatement... statements) {
    // Each call runs in a single transaction that commits only if every statement succeeded.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      for (final SharedSQLiteStatement statement : statements) {
        // acquire hands out the shared statement, and the release in finally returns it even when
        // executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = statement.acquire();
        try {
          // A null id leaves the statement unbound, which suits the clear statements that have no
          // placeholder.
          if (tripId != null) {
            _stmt.bindString(1, tripId);
          }
          _stmt.executeUpdateDelete();
        } finally {
          statement.release(_stmt);
        }
      }
      // Reached only when every statement ran; otherwise endTransaction rolls all of them back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  private Cursor query(final RoomSQLiteQuery statement) {
    __db.assertNotSuspendingTransaction();
    // Every read goes through this, so the suspending-transaction check always runs first. No
    // cancellation signal is passed.
    return DBUtil.query(__db, statement, false, null);
  }

  private SubTrip querySubTrip(final RoomSQLiteQuery statement) {
    final Cursor _cursor = query(statement);
    try {
      // Only the first row is mapped, and no row gives null. The cursor and statement are both
      // freed here, so callers must not reuse the statement.
      return _cursor.moveToFirst() ? readSubTrip(_cursor) : null;
    } finally {
      _cursor.close();
      statement.release();
    }
  }

  private static TripEntity readTrip(final Cursor cursor) {
    // Columns are found by name, which works for SELECT * whatever the column order.
    final int _endDate = CursorUtil.getColumnIndexOrThrow(cursor, "endDate");
    final int _triggeredBy = CursorUtil.getColumnIndexOrThrow(cursor, "triggeredBy");
    return new TripEntity(
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "id")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "startDate")),
        cursor.isNull(_endDate) ? null : cursor.getLong(_endDate),
        cursor.isNull(_triggeredBy) ? null : cursor.getString(_triggeredBy));
  }

  /** Reads the sub-trip columns, which come first in both of the queries that use this. */
  private static SubTrip readSubTrip(final Cursor cursor) {
    // Positions 0 to 4 are id, startDate, endDate, estimatedActivity and tripId. The activity is
    // turned back into an ActivityType with valueOf, the reverse of the name() used in
    // bindSubTrip.
    return new SubTrip(
        cursor.getString(0),
        cursor.getLong(1),
        cursor.isNull(2) ? null : cursor.getLong(2),
        ActivityType.valueOf(cursor.getString(3)),
        cursor.getString(4));
  }

  // Fills positions 1 to 4 in the column order of both RoomTrip statements, so the insert and
  // update adapters share it.
  private static void bindTrip(final SupportSQLiteStatement statement, final TripEntity entity) {
    statement.bindString(1, entity.getId());
    statement.bindLong(2, entity.getStartDate());
    bindNullable(statement, 3, entity.getEndDate());
    // triggeredBy is a String, not a Number, so it gets its own null check instead of
    // bindNullable.
    if (entity.getTriggeredBy() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getTriggeredBy());
    }
  }

  private static void bindSubTrip(final SupportSQLiteStatement statement, final SubTrip entity) {
    statement.bindString(1, entity.getId());
    statement.bindLong(2, entity.getStartDate());
    bindNullable(statement, 3, entity.getEndDate());
    // Stored by name; readSubTrip reads it back with valueOf.
    statement.bindString(4, entity.getActivityType().name());
    statement.bindString(5, entity.getTripId());
  }

  // Picks the bind call from the boxed type: null binds NULL, a Long binds as an integer, and any
  // other Number, such as Float or Double, binds as a double. Example: endDate 1000L binds the
  // long 1000, and speed 2.5f binds 2.5.
  private static void bindNullable(final SupportSQLiteStatement statement, final int index, final Number value) {
    if (value == null) {
      statement.bindNull(index);
    } else if (value instanceof Long) {
      statement.bindLong(index, value.longValue());
    } else {
      statement.bindDouble(index, value.doubleValue());
    }
  }
}
