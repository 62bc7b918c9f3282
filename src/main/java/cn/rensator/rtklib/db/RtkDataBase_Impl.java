/*
 * Builds the Room database for the single rtk_info table at schema version 1: it supplies the open
 * helper whose delegate creates, drops, opens and validates the schema, the invalidation tracker
 * that watches rtk_info, and a lazily created RtkDao. On open, Room compares the stored identity
 * hash and the live table layout against the expected ones, and a mismatch is reported through the
 * validation result. clearAllTables empties the table and then compacts the file.
 */
package cn.rensator.rtklib.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RtkDataBase_Impl extends RtkDataBase {
  // volatile makes the DAO published by getRtkDao visible to other threads once set, which the
  // unlocked first check relies on.
  private volatile RtkDao _rtkDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 is the schema version; the two strings passed after the delegate
    // are the identity hashes the helper checks against the one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column definitions here must agree with the expected TableInfo in onValidateSchema and
        // with the statements in RtkDao_Impl; AUTOINCREMENT keeps ids from being reused after
        // deletes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rtk_info` (`rtk_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rtk_type` TEXT, `auto_type` TEXT, `config_info` TEXT, `create_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity under the fixed row id 42, replacing any earlier value, so
        // later opens can detect a schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c2c79029ac67e45f06ff4b7229c11630')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `rtk_info`");
        // Drops the table and then notifies any registered callbacks of a destructive migration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before user callbacks
        // run, so callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRtkInfo = new HashMap<String, TableInfo.Column>(5);
        // Only rtk_id is marked as primary key position 1; the two NOT NULL columns are flagged
        // true, the three text columns false.
        _columnsRtkInfo.put("rtk_id", new TableInfo.Column("rtk_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("rtk_type", new TableInfo.Column("rtk_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("auto_type", new TableInfo.Column("auto_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("config_info", new TableInfo.Column("config_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRtkInfo.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRtkInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRtkInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRtkInfo = new TableInfo("rtk_info", _columnsRtkInfo, _foreignKeysRtkInfo, _indicesRtkInfo);
        final TableInfo _existingRtkInfo = TableInfo.read(_db, "rtk_info");
        // Any difference in columns, types, nullability, keys or indices counts as a mismatch, and
        // the message shows both the expected and the found layout.
        if (! _infoRtkInfo.equals(_existingRtkInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "rtk_info(cn.rensator.rtklib.db.RtkInfo).\n"
                  + " Expected:\n" + _infoRtkInfo + "\n"
                  + " Found:\n" + _existingRtkInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c2c79029ac67e45f06ff4b7229c11630", "faba8a04df2bf4b11d8e04acb319b939");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Changes to rtk_info are the ones reported to observers; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rtk_info");
  }

  @Override
  public void clearAllTables() {
    // Blocking work, so calling this on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rtk_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete transaction ends, a full WAL checkpoint writes pending pages to the main
      // file, and VACUUM runs only when no transaction is still open, since VACUUM cannot run
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RtkDao.class, RtkDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public RtkDao getRtkDao() {
    if (_rtkDao != null) {
      return _rtkDao;
    } else {
      synchronized(this) {
        if(_rtkDao == null) {
          _rtkDao = new RtkDao_Impl(this);
        }
        return _rtkDao;
      }
    }
  }
}
