/*
 * Supplies the concrete Room database: it builds the SQLite open helper whose callbacks create,
 * drop, validate and open the single PrinterSetting table, sets up change tracking for that table,
 * and lazily creates the one DAO instance. Room calls createOpenHelper and
 * createInvalidationTracker while the database is being built. When the file opens, the callback
 * stores the database and starts invalidation tracking before any registered callbacks run, so
 * observable DAO queries can react to table changes. Schema validation compares the table on disk
 * with the expected eight columns, and a mismatch fails the open with a message that shows both.
 */
package com.albetix.albetixConsole.printer.settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import printerdb.Printer2Dao;
import printerdb.Printer2DaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrinterSettingDatabase_Impl extends PrinterSettingDatabase {
  // Volatile so the unlocked first read in getPrinterSettingDao sees the fully built instance that
  // was written inside the synchronized block.
  private volatile Printer2Dao _printer2Dao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate version 1 is the schema version. The two strings passed after the delegate are
    // checked by RoomOpenHelper against the identity that createAllTables stores in
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // macAddress is the primary key, so each MAC address has at most one row. emulation is a
        // non-null integer, and every other column is nullable text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PrinterSetting` (`macAddress` TEXT NOT NULL, `printerName` TEXT, `printerSeries` TEXT, `printerType` TEXT, `printerPort` TEXT, `printerSetting` TEXT, `printerModel` TEXT, `emulation` INTEGER NOT NULL, PRIMARY KEY(`macAddress`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed row id together with INSERT OR REPLACE keeps exactly one identity row in the
        // master table.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7ed8f108bc0cf12fc80c33689b37598')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `PrinterSetting`");
        // Registered callbacks are told about the destructive drop only when any callbacks exist.
        // With fallbackToDestructiveMigration set, a version change reaches this path.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is stored before the tracker is initialised, because the tracker works
        // against it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops any FTS sync triggers before migration. This schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Mirrors the CREATE TABLE statement: only macAddress has primary-key position 1, and only
        // macAddress and emulation are not-null.
        final HashMap<String, TableInfo.Column> _columnsPrinterSetting = new HashMap<String, TableInfo.Column>(8);
        _columnsPrinterSetting.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerName", new TableInfo.Column("printerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerSeries", new TableInfo.Column("printerSeries", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerType", new TableInfo.Column("printerType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerPort", new TableInfo.Column("printerPort", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerSetting", new TableInfo.Column("printerSetting", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("printerModel", new TableInfo.Column("printerModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrinterSetting.put("emulation", new TableInfo.Column("emulation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrinterSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrinterSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrinterSetting = new TableInfo("PrinterSetting", _columnsPrinterSetting, _foreignKeysPrinterSetting, _indicesPrinterSetting);
        final TableInfo _existingPrinterSetting = TableInfo.read(db, "PrinterSetting");
        // TableInfo equality covers columns, foreign keys and indices. Any difference, such as a
        // missing or retyped column, returns an invalid result, and Room will not use the file.
        if (!_infoPrinterSetting.equals(_existingPrinterSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "PrinterSetting(com.albetix.albetixConsole.printer.settings.PrinterSetting).\n"
                  + " Expected:\n" + _infoPrinterSetting + "\n"
                  + " Found:\n" + _existingPrinterSetting);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d7ed8f108bc0cf12fc80c33689b37598", "c879bbbd385e555761d85bf562074365");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration opens the actual SQLite file and wires in this callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the PrinterSetting table is observed, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PrinterSetting");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete, checkpoint and VACUUM below run
    // synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PrinterSetting`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends. A full WAL checkpoint, followed by VACUUM only when no
      // outer transaction is still open, shrinks the file. VACUUM cannot run inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the type converters that the DAO implementation reports it needs.
    _typeConvertersMap.put(Printer2Dao.class, Printer2DaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  public Printer2Dao getPrinterSettingDao() {
    // Double-checked lazy creation: the fast path skips the lock, and the check is repeated inside
    // the lock so two threads cannot both create a DAO.
    if (_printer2Dao != null) {
      return _printer2Dao;
    } else {
      synchronized(this) {
        if(_printer2Dao == null) {
          _printer2Dao = new Printer2DaoImpl(this);
        }
        return _printer2Dao;
      }
    }
  }
}
