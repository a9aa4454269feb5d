/*
 * Backs the trip database at schema version 5 with four tables: RoomTrip, RoomSubTrip,
 * RoomSubTripSensorData and RoomGeofenceCoordinate. createOpenHelper hands a delegate to the
 * SQLite open helper, which either creates the tables in a new file or runs the migrations from
 * getAutoMigrations, then checks the live schema against expected table descriptions. onOpen
 * stores the database and starts the invalidation tracker, which watches the same four tables. One
 * TripDao is built lazily and shared by all callers.
 */
package fr.melterix.melterix_motion.sdk.storage.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.trip.storage.TripDao;
import app.trip.storage.TripDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomTripDatabase_Impl extends RoomTripDatabase {
  // Volatile so that a thread seeing a non-null value also sees a fully built object, which the
  // lock-free first check in tripDao relies on.
  private volatile TripDao _tripDao;

  @Override
  public TripDao tripDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads that both missed here from each building a TripDaoImpl.
    if (_tripDao != null) {
      return _tripDao;
    } else {
      synchronized(this) {
        if(_tripDao == null) {
          _tripDao = new TripDaoImpl(this);
        }
        return _tripDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Deleting rows blocks on disk I/O, so a call from the main thread is rejected before any work
    // starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so if any delete throws, none of them take effect.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `RoomTrip`");
      _db.execSQL("DELETE FROM `RoomSubTrip`");
      _db.execSQL("DELETE FROM `RoomSubTripSensorData`");
      _db.execSQL("DELETE FROM `RoomGeofenceCoordinate`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete fails, so the transaction is always closed; without
      // setTransactionSuccessful it rolls back.
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main database file so the VACUUM below
      // can shrink it; the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when this runs within an outer transaction
      // the rows go but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // No FTS shadow tables or views exist, so both maps are empty.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables created below; changes to a table left out here are not
    // reported to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "RoomTrip","RoomSubTrip","RoomSubTripSensorData","RoomGeofenceCoordinate");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(
      DatabaseConfiguration config) {
    // The open helper compares version 5 with the version stored in the file to choose between
    // creating the tables and running migrations.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // triggeredBy is nullable here, matching the column Migration3To4 adds to older files.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomTrip` (`id` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, `triggeredBy` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomSubTrip` (`id` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER, `estimatedActivity` TEXT NOT NULL, `tripId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomSubTripSensorData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `subTripId` TEXT NOT NULL, `recording` TEXT NOT NULL)");
        // date is the sole primary key, so two coordinates with the same date cannot both be
        // stored; the statement matches Migration4To5 exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomGeofenceCoordinate` (`latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL, `speed` REAL, `speedAccuracy` REAL, `altitude` REAL, `date` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        // The identity hash written into room_master_table must equal the first hash passed to
        // RoomOpenHelper below; a mismatch on a later open signals a schema change without a
        // version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \'3e4f51173ee4cd0b99a371f38f70ce59\')");
      }

      // Drops only the four data tables, then tells each registered callback about the destructive
      // migration so it can react to the lost data.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `RoomTrip`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomSubTrip`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomSubTripSensorData`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomGeofenceCoordinate`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables builds the tables in a new file and only forwards to each
      // registered callback in list order.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and change tracking set up on it before any callback runs, so
        // callbacks see a usable database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrations alter the schema; this schema declares no
        // FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks the tables in order RoomTrip, RoomSubTrip, RoomSubTripSensorData,
      // RoomGeofenceCoordinate and returns at the first mismatch with both layouts in the message;
      // for example, if Migration3To4 declared triggeredBy as INTEGER, validation would stop at
      // RoomTrip and the later tables would go unchecked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRoomTrip = new HashMap<String, TableInfo.Column>(4);
        // The arguments after the type are the not-null flag and the column's position in the
        // primary key, 1 for the single key column and 0 otherwise.
        _columnsRoomTrip.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsRoomTrip.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0, null, 1));
        _columnsRoomTrip.put("endDate", new TableInfo.Column("endDate", "INTEGER", false, 0, null, 1));
        _columnsRoomTrip.put("triggeredBy", new TableInfo.Column("triggeredBy", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomTrip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomTrip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomTrip = new TableInfo("RoomTrip", _columnsRoomTrip, _foreignKeysRoomTrip, _indicesRoomTrip);
        // Reads the live table's columns, foreign keys and indices so equals can compare them with
        // the expected description.
        final TableInfo _existingRoomTrip = TableInfo.read(_db, "RoomTrip");
        if (!_infoRoomTrip.equals(_existingRoomTrip)) {
          return new RoomOpenHelper.ValidationResult(false, "RoomTrip(fr.melterix.melterix_motion.sdk.data.room.RoomTrip).\n"
                  + " Expected:\n" + _infoRoomTrip + "\n"
                  + " Found:\n" + _existingRoomTrip);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomSubTrip = new HashMap<String, TableInfo.Column>(5);
        _columnsRoomSubTrip.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsRoomSubTrip.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0, null, 1));
        _columnsRoomSubTrip.put("endDate", new TableInfo.Column("endDate", "INTEGER", false, 0, null, 1));
        _columnsRoomSubTrip.put("estimatedActivity", new TableInfo.Column("estimatedActivity", "TEXT", true, 0, null, 1));
        _columnsRoomSubTrip.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomSubTrip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomSubTrip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomSubTrip = new TableInfo("RoomSubTrip", _columnsRoomSubTrip, _foreignKeysRoomSubTrip, _indicesRoomSubTrip);
        final TableInfo _existingRoomSubTrip = TableInfo.read(_db, "RoomSubTrip");
        if (!_infoRoomSubTrip.equals(_existingRoomSubTrip)) {
          return new RoomOpenHelper.ValidationResult(false, "RoomSubTrip(fr.melterix.melterix_motion.sdk.data.room.RoomSubTrip).\n"
                  + " Expected:\n" + _infoRoomSubTrip + "\n"
                  + " Found:\n" + _existingRoomSubTrip);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomSubTripSensorData = new HashMap<String, TableInfo.Column>(4);
        _columnsRoomSubTripSensorData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsRoomSubTripSensorData.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 0, null, 1));
        _columnsRoomSubTripSensorData.put("subTripId", new TableInfo.Column("subTripId", "TEXT", true, 0, null, 1));
        _columnsRoomSubTripSensorData.put("recording", new TableInfo.Column("recording", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomSubTripSensorData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomSubTripSensorData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomSubTripSensorData = new TableInfo("RoomSubTripSensorData", _columnsRoomSubTripSensorData, _foreignKeysRoomSubTripSensorData, _indicesRoomSubTripSensorData);
        final TableInfo _existingRoomSubTripSensorData = TableInfo.read(_db, "RoomSubTripSensorData");
        if (!_infoRoomSubTripSensorData.equals(_existingRoomSubTripSensorData)) {
          return new RoomOpenHelper.ValidationResult(false, "RoomSubTripSensorData(fr.melterix.melterix_motion.sdk.data.room.RoomSubTripSensorData).\n"
                  + " Expected:\n" + _infoRoomSubTripSensorData + "\n"
                  + " Found:\n" + _existingRoomSubTripSensorData);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomGeofenceCoordinate = new HashMap<String, TableInfo.Column>(7);
        _columnsRoomGeofenceCoordinate.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("accuracy", new TableInfo.Column("accuracy", "REAL", false, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("speed", new TableInfo.Column("speed", "REAL", false, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("speedAccuracy", new TableInfo.Column("speedAccuracy", "REAL", false, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("altitude", new TableInfo.Column("altitude", "REAL", false, 0, null, 1));
        _columnsRoomGeofenceCoordinate.put("date", new TableInfo.Column("date", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomGeofenceCoordinate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomGeofenceCoordinate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomGeofenceCoordinate = new TableInfo("RoomGeofenceCoordinate", _columnsRoomGeofenceCoordinate, _foreignKeysRoomGeofenceCoordinate, _indicesRoomGeofenceCoordinate);
        final TableInfo _existingRoomGeofenceCoordinate = TableInfo.read(_db, "RoomGeofenceCoordinate");
        if (!_infoRoomGeofenceCoordinate.equals(_existingRoomGeofenceCoordinate)) {
          return new RoomOpenHelper.ValidationResult(false, "RoomGeofenceCoordinate(fr.melterix.melterix_motion.sdk.data.room.RoomGeofenceCoordinate).\n"
                  + " Expected:\n" + _infoRoomGeofenceCoordinate + "\n"
                  + " Found:\n" + _existingRoomGeofenceCoordinate);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3e4f51173ee4cd0b99a371f38f70ce59", "85d3c850bc5b2eee096dfcecdff2bdc7");
    // The file name comes from the configuration, and the callback drives the create, migrate and
    // validate steps each time the helper opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Chains 1 to 3, 3 to 4 and 4 to 5, so a file at version 1, 3 or 4 reaches 5 step by step; no
  // migration starts at version 2.
  @Override
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration1To3(),
        new Migration3To4(),
        new Migration4To5());
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> set = new HashSet<Class<? extends AutoMigrationSpec>>();
    return set;
  }

  // Maps TripDao to the converter classes its implementation reports needing, so the base class
  // can look them up and check they were provided.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TripDao.class, TripDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
