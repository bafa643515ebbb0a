/*
 * Implements SiloDao over the SILO_TABLE table of a Room database. put, remove and removeAll each
 * run in one transaction that is marked successful only after the statement completes, so a thrown
 * error rolls the work back. Reads run plain queries ordered by key, compute each row's byte size
 * from its data and build SWEvent objects. remove matches rows by innerId alone, so it deletes
 * exactly the rows whose ids were read, whatever their other fields hold.
 */
package io.teldano.hq_core;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SiloDao_Impl implements SiloDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SWEvent> __insertionAdapterOfSWEvent;

  private final EntityDeletionOrUpdateAdapter<SWEvent> __deletionAdapterOfSWEvent;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public SiloDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSWEvent = new EntityInsertionAdapter<SWEvent>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing the whole
        // batch. nullif stores an innerId of 0 as NULL rather than as 0.
        return "INSERT OR IGNORE INTO `SILO_TABLE` (`key`,`data`,`size`,`innerId`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SWEvent value) {
        // A null key or data is bound as SQL NULL, because bindString does not accept null.
        if (value.key == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.key);
        }
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.data);
        }
        stmt.bindLong(3, value.size);
        stmt.bindLong(4, value.innerId);
      }
    };
    this.__deletionAdapterOfSWEvent = new EntityDeletionOrUpdateAdapter<SWEvent>(__db) {
      @Override
      public String createQuery() {
        // Only innerId is bound, so key, data and size play no part in what gets deleted.
        return "DELETE FROM `SILO_TABLE` WHERE `innerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SWEvent value) {
        stmt.bindLong(1, value.innerId);
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SILO_TABLE";
        return _query;
      }
    };
  }

  @Override
  public long put(final SWEvent item) {
    // Room check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSWEvent.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> put(final List<SWEvent> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction: it is inserted (or ignored) as a unit, or
      // rolled back as a unit on an exception.
      List<Long> _result = __insertionAdapterOfSWEvent.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int remove(final List<SWEvent> eventList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple adds up the affected rows per item, so an id that is already gone adds 0.
      // For example, three events with one already removed return 2.
      _total += __deletionAdapterOfSWEvent.handleMultiple(eventList);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction. This returns it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<SWEvent> getAll(final int limit) {
    // The order is fixed only by key, not within a key. LENGTH over the blob cast counts bytes,
    // not characters: "é" in UTF-8 gives 2. A NULL data gives NULL, which getInt reads as 0.
    final String _sql = "SELECT `key`, data, LENGTH(cast(data as blob)) size, innerId FROM SILO_TABLE ORDER BY `key` LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfInnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "innerId");
      // The list is pre-sized to the row count of the cursor.
      final List<SWEvent> _result = new ArrayList<SWEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SWEvent _item;
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final long _tmpInnerId;
        _tmpInnerId = _cursor.getLong(_cursorIndexOfInnerId);
        _item = new SWEvent(_tmpKey,_tmpData,_tmpSize,_tmpInnerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SWEvent> getAll(final int offset, final int limit) {
    // LIMIT is the first placeholder and OFFSET the second, so they bind as arguments 1 and 2.
    // Silo passes offset 0 and relies on removal to move forward.
    final String _sql = "SELECT `key`, data, LENGTH(cast(data as blob)) size, innerId FROM SILO_TABLE ORDER BY `key` LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfInnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "innerId");
      final List<SWEvent> _result = new ArrayList<SWEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SWEvent _item;
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final long _tmpInnerId;
        _tmpInnerId = _cursor.getLong(_cursorIndexOfInnerId);
        _item = new SWEvent(_tmpKey,_tmpData,_tmpSize,_tmpInnerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT count(*) FROM SILO_TABLE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // If no row comes back, the count is reported as 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getUniqueKeys() {
    // Sorted the same way as getAll, which Silo's grouping relies on. A NULL key appears once, and
    // SQLite sorts it first.
    final String _sql = "SELECT DISTINCT `key` FROM SILO_TABLE ORDER BY `key`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
