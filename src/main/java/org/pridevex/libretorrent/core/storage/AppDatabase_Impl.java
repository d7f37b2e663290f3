/*
 * Concrete Room database behind AppDatabase: it defines a version 7 SQLite schema of four tables
 * (Torrent, FastResume, FeedChannel, FeedItem), checks an existing file against that schema, and
 * hands out lazily created DAO objects. createOpenHelper wraps a RoomOpenHelper delegate around
 * the configured open helper factory, and the delegate's callbacks create tables for a new file,
 * drop them on destructive migration, enable foreign keys on every open and compare the file's
 * layout with the expected one. The connection cached in onOpen and the invalidation tracker over
 * the four tables belong to this instance and are shared by its DAOs. clearAllTables must be
 * called off the main thread.
 */
package org.pridevex.libretorrent.core.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import org.pridevex.libretorrent.core.storage.dao.FastResumeDao;
import org.pridevex.libretorrent.core.storage.dao.FastResumeDaoImpl;
import org.pridevex.libretorrent.core.storage.dao.FeedDao;
import org.pridevex.libretorrent.core.storage.dao.FeedDaoImpl;
import org.pridevex.libretorrent.core.storage.dao.TorrentDao;
import org.pridevex.libretorrent.core.storage.dao.TorrentDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO is created at most once per database and published through a volatile field, so the
   * unlocked fast-path read in its getter sees a fully constructed object.
   */
  private volatile TorrentDao torrentDaoImpl;

  private volatile FastResumeDao fastResumeDaoImpl;

  private volatile FeedDao feedDaoImpl;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 7 is the schema version; opening a file with a lower version runs the migrations
    // registered in AppDatabase, and the two strings after the delegate are identity values the
    // helper checks against room_master_table.
    final RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a newly created file, and IF NOT EXISTS keeps it harmless when a table is
        // already present; error, from, magnet and dotText are the only nullable Torrent columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Torrent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `downloadPath` TEXT NOT NULL, `dateAdded` INTEGER NOT NULL, `error` TEXT, `from` TEXT, `manuallyPaused` INTEGER NOT NULL, `fromMagnet` INTEGER NOT NULL, `magnet` TEXT, `downloadingMetadata` INTEGER NOT NULL, `visibility` INTEGER NOT NULL, `speedUp` INTEGER NOT NULL, `dotText` TEXT, PRIMARY KEY(`id`))");
        // Deleting a Torrent row cascades to its FastResume row, but only while foreign keys are
        // enabled, which onOpen does for each connection.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FastResume` (`torrentId` TEXT NOT NULL, `data` BLOB NOT NULL, PRIMARY KEY(`torrentId`), FOREIGN KEY(`torrentId`) REFERENCES `Torrent`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_FastResume_torrentId` ON `FastResume` (`torrentId`)");
        // AUTOINCREMENT means an id freed by a deleted channel is never handed to a later channel.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FeedChannel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `name` TEXT, `lastUpdate` INTEGER NOT NULL, `autoDownload` INTEGER NOT NULL, `filter` TEXT, `isRegexFilter` INTEGER NOT NULL, `fetchError` TEXT)");
        // Removing a channel removes its FeedItem rows through the cascade on feedId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FeedItem` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `feedId` INTEGER NOT NULL, `downloadUrl` TEXT, `articleUrl` TEXT, `pubDate` INTEGER NOT NULL, `fetchDate` INTEGER NOT NULL, `read` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`feedId`) REFERENCES `FeedChannel`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The feedId index lets lookups by channel and the cascade find child rows without
        // scanning the whole table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_FeedItem_feedId` ON `FeedItem` (`feedId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity string so later opens can tell whether the file matches this
        // schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '85bfe47a09ba27c9c89a295a0cb9f176')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Torrent`");
        _db.execSQL("DROP TABLE IF EXISTS `FastResume`");
        _db.execSQL("DROP TABLE IF EXISTS `FeedChannel`");
        _db.execSQL("DROP TABLE IF EXISTS `FeedItem`");
        // Registered callbacks are told only after all four tables are gone, so they can react to
        // the lost data.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a new file, so callbacks see the complete schema.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Caches the connection on the database instance, which the inherited transaction methods
        // and the DAOs then work through.
        AppDatabase_Impl.this.mDatabase = _db;
        // SQLite starts each connection with foreign key enforcement off, so it is switched on at
        // every open; without it the ON DELETE CASCADE clauses would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker, so observers of those tables hear about writes.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Every table is checked the same way: build the expected columns, foreign keys and
        // indices, read the actual ones with TableInfo.read, and return at the first mismatch with
        // both layouts in the message; for example, a Torrent table missing dotText fails here and
        // FastResume is never checked.
        final HashMap<String, TableInfo.Column> _columnsTorrent = new HashMap<String, TableInfo.Column>(13);
        // Column arguments are name, SQLite type, NOT NULL flag and position in the primary key,
        // where 1 marks the single key column and 0 a non-key column.
        _columnsTorrent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsTorrent.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsTorrent.put("downloadPath", new TableInfo.Column("downloadPath", "TEXT", true, 0, null, 1));
        _columnsTorrent.put("dateAdded", new TableInfo.Column("dateAdded", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, 1));
        _columnsTorrent.put("from", new TableInfo.Column("from", "TEXT", false, 0, null, 1));
        _columnsTorrent.put("manuallyPaused", new TableInfo.Column("manuallyPaused", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("fromMagnet", new TableInfo.Column("fromMagnet", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("magnet", new TableInfo.Column("magnet", "TEXT", false, 0, null, 1));
        _columnsTorrent.put("downloadingMetadata", new TableInfo.Column("downloadingMetadata", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("visibility", new TableInfo.Column("visibility", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("speedUp", new TableInfo.Column("speedUp", "INTEGER", true, 0, null, 1));
        _columnsTorrent.put("dotText", new TableInfo.Column("dotText", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTorrent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTorrent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTorrent = new TableInfo("Torrent", _columnsTorrent, _foreignKeysTorrent, _indicesTorrent);
        final TableInfo _existingTorrent = TableInfo.read(_db, "Torrent");
        if (! _infoTorrent.equals(_existingTorrent)) {
          return new RoomOpenHelper.ValidationResult(false, "Torrent(org.pridevex.libretorrent.core.model.data.entity.Torrent).\n"
                  + " Expected:\n" + _infoTorrent + "\n"
                  + " Found:\n" + _existingTorrent);
        }
        final HashMap<String, TableInfo.Column> _columnsFastResume = new HashMap<String, TableInfo.Column>(2);
        _columnsFastResume.put("torrentId", new TableInfo.Column("torrentId", "TEXT", true, 1, null, 1));
        _columnsFastResume.put("data", new TableInfo.Column("data", "BLOB", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFastResume = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments list onDelete before onUpdate, matching ON DELETE CASCADE and ON UPDATE NO
        // ACTION in the CREATE TABLE; the expected set must equal what the file reports exactly.
        _foreignKeysFastResume.add(new TableInfo.ForeignKey("Torrent", "CASCADE", "NO ACTION",Arrays.asList("torrentId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFastResume = new HashSet<TableInfo.Index>(1);
        _indicesFastResume.add(new TableInfo.Index("index_FastResume_torrentId", false, Arrays.asList("torrentId")));
        final TableInfo _infoFastResume = new TableInfo("FastResume", _columnsFastResume, _foreignKeysFastResume, _indicesFastResume);
        final TableInfo _existingFastResume = TableInfo.read(_db, "FastResume");
        if (! _infoFastResume.equals(_existingFastResume)) {
          return new RoomOpenHelper.ValidationResult(false, "FastResume(org.pridevex.libretorrent.core.model.data.entity.FastResume).\n"
                  + " Expected:\n" + _infoFastResume + "\n"
                  + " Found:\n" + _existingFastResume);
        }
        final HashMap<String, TableInfo.Column> _columnsFeedChannel = new HashMap<String, TableInfo.Column>(8);
        _columnsFeedChannel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFeedChannel.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsFeedChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsFeedChannel.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, 1));
        _columnsFeedChannel.put("autoDownload", new TableInfo.Column("autoDownload", "INTEGER", true, 0, null, 1));
        _columnsFeedChannel.put("filter", new TableInfo.Column("filter", "TEXT", false, 0, null, 1));
        _columnsFeedChannel.put("isRegexFilter", new TableInfo.Column("isRegexFilter", "INTEGER", true, 0, null, 1));
        _columnsFeedChannel.put("fetchError", new TableInfo.Column("fetchError", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeedChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeedChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeedChannel = new TableInfo("FeedChannel", _columnsFeedChannel, _foreignKeysFeedChannel, _indicesFeedChannel);
        final TableInfo _existingFeedChannel = TableInfo.read(_db, "FeedChannel");
        if (! _infoFeedChannel.equals(_existingFeedChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedChannel(org.pridevex.libretorrent.core.model.data.entity.FeedChannel).\n"
                  + " Expected:\n" + _infoFeedChannel + "\n"
                  + " Found:\n" + _existingFeedChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsFeedItem = new HashMap<String, TableInfo.Column>(8);
        _columnsFeedItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsFeedItem.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsFeedItem.put("feedId", new TableInfo.Column("feedId", "INTEGER", true, 0, null, 1));
        _columnsFeedItem.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0, null, 1));
        _columnsFeedItem.put("articleUrl", new TableInfo.Column("articleUrl", "TEXT", false, 0, null, 1));
        _columnsFeedItem.put("pubDate", new TableInfo.Column("pubDate", "INTEGER", true, 0, null, 1));
        _columnsFeedItem.put("fetchDate", new TableInfo.Column("fetchDate", "INTEGER", true, 0, null, 1));
        _columnsFeedItem.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeedItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFeedItem.add(new TableInfo.ForeignKey("FeedChannel", "CASCADE", "NO ACTION",Arrays.asList("feedId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFeedItem = new HashSet<TableInfo.Index>(1);
        _indicesFeedItem.add(new TableInfo.Index("index_FeedItem_feedId", false, Arrays.asList("feedId")));
        final TableInfo _infoFeedItem = new TableInfo("FeedItem", _columnsFeedItem, _foreignKeysFeedItem, _indicesFeedItem);
        final TableInfo _existingFeedItem = TableInfo.read(_db, "FeedItem");
        if (! _infoFeedItem.equals(_existingFeedItem)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedItem(org.pridevex.libretorrent.core.model.data.entity.FeedItem).\n"
                  + " Expected:\n" + _infoFeedItem + "\n"
                  + " Found:\n" + _existingFeedItem);
        }
        // Reached only when all four tables match; a false result above makes the open helper
        // throw with that message instead of opening the database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "85bfe47a09ba27c9c89a295a0cb9f176", "e290b4ca18bca7a36a3077c57595ba01");
    // The delegate-backed RoomOpenHelper becomes the callback of the platform open helper, so
    // create, upgrade and open events from SQLite flow into the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed in the builder, since the
    // deletes, checkpoint and VACUUM below all do disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // With foreign keys on, the child tables must be emptied before their parents.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      // foreign_keys cannot be changed inside a transaction (SQLite ignores it there), so below
      // API 21 enforcement is switched off before the transaction starts.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys must be set inside the transaction because SQLite resets it when each
        // transaction ends; violations are then checked only at commit, by which point every table
        // is empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Because checks are deferred or disabled, the parent tables Torrent and FeedChannel can be
      // emptied before their children without a constraint error; with enforcement on, the
      // cascades also remove child rows as the parents go.
      _db.execSQL("DELETE FROM `Torrent`");
      _db.execSQL("DELETE FROM `FastResume`");
      _db.execSQL("DELETE FROM `FeedChannel`");
      _db.execSQL("DELETE FROM `FeedItem`");
      super.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful was reached; otherwise the deletes roll back, and
      // the cleanup below runs either way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement after the transaction on older versions, matching what onOpen set.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller had a transaction open
      // around this call; otherwise it rebuilds the file to release the freed space.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only the four real
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Torrent","FastResume","FeedChannel","FeedItem");
  }

  @Override
  public TorrentDao torrentDao() {
    // Double-checked creation: the unlocked read returns a cached instance without contention, and
    // the null check inside synchronized(this) makes concurrent first callers share one
    // TorrentDaoImpl.
    if (torrentDaoImpl != null) {
      return torrentDaoImpl;
    } else {
      synchronized(this) {
        if(torrentDaoImpl == null) {
          torrentDaoImpl = new TorrentDaoImpl(this);
        }
        return torrentDaoImpl;
      }
    }
  }

  @Override
  public FastResumeDao fastResumeDao() {
    // Same pattern as torrentDao, creating one FastResumeDaoImpl and returning it from then on.
    if (fastResumeDaoImpl != null) {
      return fastResumeDaoImpl;
    } else {
      synchronized(this) {
        if(fastResumeDaoImpl == null) {
          fastResumeDaoImpl = new FastResumeDaoImpl(this);
        }
        return fastResumeDaoImpl;
      }
    }
  }

  @Override
  public FeedDao feedDao() {
    // Same pattern again: one FeedDaoImpl per database, built on first request under this
    // instance's lock.
    if (feedDaoImpl != null) {
      return feedDaoImpl;
    } else {
      synchronized(this) {
        if(feedDaoImpl == null) {
          feedDaoImpl = new FeedDaoImpl(this);
        }
        return feedDaoImpl;
      }
    }
  }
}
