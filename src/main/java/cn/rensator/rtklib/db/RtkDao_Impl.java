/*
 * Implements the RtkDao contract over Room for the rtk_info table: inserts and deletes run through
 * prepared-statement adapters inside a transaction, and each query acquires a pooled statement,
 * binds its arguments, walks the cursor and maps every row into a new RtkInfo. Rows are always
 * mapped column by column by name, with text columns turned into null when SQL NULL and integer
 * columns read as longs. Every query closes its cursor and releases its statement in a finally
 * block, so results are fully copied into objects before they are returned.
 */
package cn.rensator.rtklib.db;

import android.database.Cursor;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class RtkDao_Impl implements RtkDao {
  // Database the adapters and queries run against; all transactions begin and end on it.
  private final RoomDatabase __db;

  // Reused insert statement builder; binds the five columns of an RtkInfo in table order.
  private final EntityInsertionAdapter<RtkInfo> __insertionAdapterOfRtkInfo;

  // Reused delete statement builder keyed only on rtk_id.
  private final EntityDeletionOrUpdateAdapter<RtkInfo> __deletionAdapterOfRtkInfo;

  public RtkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRtkInfo = new EntityInsertionAdapter<RtkInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an rtkId of 0 into NULL, so a fresh RtkInfo with the default id 0
        // gets a new autoincrement key, while a nonzero id is stored as given; a clash with an
        // existing id aborts the insert with a constraint error.
        return "INSERT OR ABORT INTO `rtk_info` (`rtk_id`,`rtk_type`,`auto_type`,`config_info`,`create_time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RtkInfo value) {
        // Bind indexes are 1-based and follow the column list in the INSERT text; reordering one
        // side without the other would store values in the wrong columns.
        stmt.bindLong(1, value.rtkId);
        // Nullable text fields bind SQL NULL explicitly rather than passing a null string to
        // bindString.
        if (value.rtkType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.rtkType);
        }
        if (value.autoType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.autoType);
        }
        if (value.configInfo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.configInfo);
        }
        // createTime is a primitive long, so it is always bound and never NULL, matching the NOT
        // NULL column.
        stmt.bindLong(5, value.createTime);
      }
    };
    this.__deletionAdapterOfRtkInfo = new EntityDeletionOrUpdateAdapter<RtkInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key identifies the row, so other field values of the passed object do
        // not affect which row is removed.
        return "DELETE FROM `rtk_info` WHERE `rtk_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RtkInfo value) {
        // An rtkId that matches no row deletes nothing and raises no error.
        stmt.bindLong(1, value.rtkId);
      }
    };
  }

  @Override
  public void addRecord(final RtkInfo rtkInfo) {
    // Room's guard against calling this blocking method from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRtkInfo.insert(rtkInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecord(final RtkInfo rtkInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRtkInfo.handle(rtkInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RtkInfo> loadAll() {
    final String _sql = "SELECT * FROM rtk_info";
    // Acquires a pooled query object with zero bind arguments; it must be released after use,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without a cancellation signal and without copying the cursor into memory
    // first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query and throw if a column is missing, so a
      // schema change without a matching entity change fails here rather than reading wrong data.
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      // Sizes the list to the row count up front; moveToNext starts before the first row, so every
      // row including the first is visited.
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement back to the pool happen even if
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RtkInfo> loadInfoByType(final String rtkType) {
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (rtkType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rtkType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RtkInfo loadRecordByType(final String rtkType) {
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ? ORDER BY rtk_id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (rtkType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rtkType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final RtkInfo _result;
      // moveToFirst is false on an empty result, which is the only path that yields null.
      if(_cursor.moveToFirst()) {
        _result = new RtkInfo();
        _result.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _result.rtkType = null;
        } else {
          _result.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _result.autoType = null;
        } else {
          _result.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _result.configInfo = null;
        } else {
          _result.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RtkInfo loadLastRecord() {
    final String _sql = "SELECT * FROM rtk_info ORDER BY rtk_id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final RtkInfo _result;
      if(_cursor.moveToFirst()) {
        _result = new RtkInfo();
        _result.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _result.rtkType = null;
        } else {
          _result.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _result.autoType = null;
        } else {
          _result.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _result.configInfo = null;
        } else {
          _result.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RtkInfo> loadSameRtkInfo(final String rtkType, final String config) {
    final String _sql = "SELECT * FROM rtk_info WHERE rtk_type = ? AND config_info = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (rtkType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rtkType);
    }
    // The second placeholder is config_info, so the index moves to 2 before binding config.
    _argIndex = 2;
    if (config == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, config);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRtkId = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_id");
      final int _cursorIndexOfRtkType = CursorUtil.getColumnIndexOrThrow(_cursor, "rtk_type");
      final int _cursorIndexOfAutoType = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_type");
      final int _cursorIndexOfConfigInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "config_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<RtkInfo> _result = new ArrayList<RtkInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RtkInfo _item;
        _item = new RtkInfo();
        _item.rtkId = _cursor.getLong(_cursorIndexOfRtkId);
        if (_cursor.isNull(_cursorIndexOfRtkType)) {
          _item.rtkType = null;
        } else {
          _item.rtkType = _cursor.getString(_cursorIndexOfRtkType);
        }
        if (_cursor.isNull(_cursorIndexOfAutoType)) {
          _item.autoType = null;
        } else {
          _item.autoType = _cursor.getString(_cursorIndexOfAutoType);
        }
        if (_cursor.isNull(_cursorIndexOfConfigInfo)) {
          _item.configInfo = null;
        } else {
          _item.configInfo = _cursor.getString(_cursorIndexOfConfigInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO needs no type converters, so the map built by the database class gets an empty list
  // for it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
