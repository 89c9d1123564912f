/*
 * Implements Printer2Dao over a RoomDatabase. Three statement adapters, built once in the
 * constructor, bind a Printer2 into SQL for insert, update and delete, and each write runs in its
 * own transaction. Both reads share one cursor-to-list mapper: getAll hands the query to Room's
 * invalidation tracker, so observers get a fresh list after writes to PrinterSetting, while
 * getAllList runs it on the calling thread. The column order in the SQL strings and in bindColumns
 * must stay in step, because parameter n of the insert is the nth listed column.
 */
package printerdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Printer2DaoImpl implements Printer2Dao {
  private final RoomDatabase __db;

  // Holds one prepared INSERT OR REPLACE statement, reused for every insert call.
  private final EntityInsertionAdapter<Printer2> __insertionAdapterOfPrinter2;

  private final EntityDeletionOrUpdateAdapter<Printer2> __deletionAdapterOfPrinter2;

  private final EntityDeletionOrUpdateAdapter<Printer2> __updateAdapterOfPrinter2;

  public Printer2DaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrinter2 = new EntityInsertionAdapter<Printer2>(__db) {
      @Override
      public String createQuery() {
        // Has eight placeholders, filled in this same column order by bindColumns.
        return "INSERT OR REPLACE INTO `PrinterSetting` (`macAddress`,`printerName`,`printerSeries`,`printerType`,`printerPort`,`printerSetting`,`printerModel`,`emulation`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Printer2 value) {
        bindColumns(stmt, value);
      }
    };
    this.__deletionAdapterOfPrinter2 = new EntityDeletionOrUpdateAdapter<Printer2>(__db) {
      @Override
      public String createQuery() {
        // Deletes by key alone, so only the address of the passed printer matters.
        return "DELETE FROM `PrinterSetting` WHERE `macAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Printer2 value) {
        bindString(stmt, 1, value.getAddress());
      }
    };
    this.__updateAdapterOfPrinter2 = new EntityDeletionOrUpdateAdapter<Printer2>(__db) {
      @Override
      public String createQuery() {
        // Parameter 9 is the WHERE key. Binding the address to both 1 and 9 keeps the key
        // unchanged, and OR ABORT makes a constraint clash fail the statement.
        return "UPDATE OR ABORT `PrinterSetting` SET `macAddress` = ?,`printerName` = ?,`printerSeries` = ?,`printerType` = ?,`printerPort` = ?,`printerSetting` = ?,`printerModel` = ?,`emulation` = ? WHERE `macAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Printer2 value) {
        bindColumns(stmt, value);
        bindString(stmt, 9, value.getAddress());
      }
    };
  }

  /**
   * Binds the eight columns in table order to parameters 1 to 8.
   */
  private static void bindColumns(SupportSQLiteStatement stmt, Printer2 value) {
    bindString(stmt, 1, value.getAddress());
    bindString(stmt, 2, value.getName());
    bindString(stmt, 3, value.getSeries());
    bindString(stmt, 4, value.getBrand());
    bindString(stmt, 5, value.getTarget());
    bindString(stmt, 6, value.getLanguage());
    bindString(stmt, 7, value.getModelName());
    // emulation is an int and can never be null, so it is bound directly as a long.
    stmt.bindLong(8, value.getEmulation());
  }

  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    // SQLite needs an explicit NULL bind, so null fields are stored as NULL columns.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final Printer2 printer) {
    // Room rejects a blocking call made while a coroutine transaction is suspended on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrinter2.insert(printer);
      // Only marking success commits; if the insert throws, endTransaction in the finally block
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Printer2 printer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, which is ignored here.
      __updateAdapterOfPrinter2.handle(printer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Printer2 printer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPrinter2.handle(printer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Printer2>> getAll() {
    // Acquired once and reused on every re-run, so it is released only when the callable is
    // finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PrinterSetting", 0);
    // Re-runs the query on Room's executor each time the table changes while observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PrinterSetting"}, false, new Callable<List<Printer2>>() {
      @Override
      public List<Printer2> call() throws Exception {
        return query(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Printer2> getAllList() {
    // Released in finally, so the pooled statement is returned even when the query throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PrinterSetting", 0);
    __db.assertNotSuspendingTransaction();
    try {
      return query(_statement);
    } finally {
      _statement.release();
    }
  }

  private List<Printer2> query(RoomSQLiteQuery _statement) {
    // false means the cursor is not first copied into memory.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop, so the column order of SELECT * does
      // not matter; a missing column throws.
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "printerName");
      final int _cursorIndexOfSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "printerSeries");
      final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "printerType");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "printerPort");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "printerSetting");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "printerModel");
      final int _cursorIndexOfEmulation = CursorUtil.getColumnIndexOrThrow(_cursor, "emulation");
      // getCount sizes the list to the row count up front.
      final List<Printer2> _result = new ArrayList<Printer2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Printer2 _item = new Printer2();
        _item.setAddress(_cursor.getString(_cursorIndexOfAddress));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setSeries(_cursor.getString(_cursorIndexOfSeries));
        _item.setBrand(_cursor.getString(_cursorIndexOfBrand));
        _item.setTarget(_cursor.getString(_cursorIndexOfTarget));
        _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
        _item.setModelName(_cursor.getString(_cursorIndexOfModelName));
        _item.setEmulation(_cursor.getInt(_cursorIndexOfEmulation));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed in finally, both on success and when mapping throws.
      _cursor.close();
    }
  }

  // No type converters are needed, since every column is a String or an int.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
