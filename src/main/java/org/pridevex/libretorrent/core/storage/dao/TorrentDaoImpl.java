/*
 * Stores Torrent rows in a SQLite table through a Room database and reads them back, either
 * directly or as RxJava streams. The constructor builds three statement adapters, for insert,
 * delete and update, and each binds a Torrent's columns by position. The write methods run these
 * adapters inside a transaction that commits only when the adapter call returns normally. The four
 * read methods bind a query, resolve every needed column to its cursor index by name, and rebuild
 * each Torrent from its constructor plus three fields assigned afterwards. The blocking readers
 * close their cursor and release their pooled statement before returning, while the reactive
 * readers keep the statement bound across repeated runs.
 */
package org.pridevex.libretorrent.core.storage.dao;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.pridevex.libretorrent.core.model.data.entity.Torrent;
import org.pridevex.libretorrent.core.storage.converter.UriConverter;

/**
 * Works over the one RoomDatabase handed to the constructor. Binding is by index starting at 1, so
 * the bind order in each write adapter must match the column list in that adapter's SQL string
 * exactly.
 */
@SuppressWarnings("unchecked")
public final class TorrentDaoImpl implements TorrentDao {
    /**
     * The database used by every read and write method here and passed to each of the three
     * adapters when they are built.
     */
    private final RoomDatabase __db;

    /**
     * Binds a Torrent to the INSERT OR ABORT statement; only insert uses it.
     */
    private final EntityInsertionAdapter<Torrent> __insertionAdapterOfTorrent;

    /**
     * Binds only a Torrent's id to the DELETE statement; only delete uses it.
     */
    private final EntityDeletionOrUpdateAdapter<Torrent> __deletionAdapterOfTorrent;

    /**
     * Binds all thirteen columns plus the id for the WHERE clause to the UPDATE statement; only
     * update uses it.
     */
    private final EntityDeletionOrUpdateAdapter<Torrent> __updateAdapterOfTorrent;

    public TorrentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTorrent = new EntityInsertionAdapter<Torrent>(__db
                ) {
            @Override
            public String createQuery() {
                // Column names are backquoted because `from` is an SQL keyword and would not parse
                // bare. With OR ABORT, a constraint conflict aborts this statement and raises an
                // exception, which leaves insert's transaction uncommitted.
                return "INSERT OR ABORT INTO `Torrent` (`id`,`name`,`downloadPath`,`dateAdded`,`error`,`from`,`manuallyPaused`,`fromMagnet`,`magnet`,`downloadingMetadata`,`visibility`,`speedUp`,`dotText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Torrent value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                final String _tmp;
                // downloadPath is a Uri and must become text before SQLite can store it. Whatever
                // string the converter returns is bound, and a null result is stored as NULL.
                _tmp = UriConverter.convertToString(value.downloadPath);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                // dateAdded is a primitive long, so it needs no null check and is bound unchanged.
                stmt.bindLong(4, value.dateAdded);
                if (value.error == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.error);
                }
                if (value.from == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.from);
                }
                final int _tmp_1;
                // SQLite has no boolean type, so each flag is stored as an integer: true becomes 1
                // and false becomes 0. The readers below turn any nonzero value back into true.
                _tmp_1 = value.manuallyPaused ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2;
                // fromMagnet and magnet are read through getters, while the other columns are read
                // straight from fields.
                _tmp_2 = value.isFromMagnet() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                if (value.getMagnet() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMagnet());
                }
                final int _tmp_3;
                _tmp_3 = value.downloadingMetadata ? 1 : 0;
                stmt.bindLong(10, _tmp_3);
                // visibility is an int widened to a long for binding; it is not range-checked, so
                // any int value is stored.
                stmt.bindLong(11, value.visibility);
                final int _tmp_4;
                _tmp_4 = value.speedUp ? 1 : 0;
                stmt.bindLong(12, _tmp_4);
                if (value.dotText == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.dotText);
                }
            }
        };
        this.__deletionAdapterOfTorrent = new EntityDeletionOrUpdateAdapter<Torrent>(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone, so every other field of the passed Torrent is ignored. A
                // null id binds NULL, and `id = NULL` is never true in SQL, so such a call deletes
                // nothing.
                return "DELETE FROM `Torrent` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Torrent value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
            }
        };
        this.__updateAdapterOfTorrent = new EntityDeletionOrUpdateAdapter<Torrent>(__db) {
            @Override
            public String createQuery() {
                // Overwrites all thirteen columns of the row whose id equals the Torrent's id.
                // Because the same id is bound into both SET and WHERE, this statement never
                // changes a row's id. An id with no stored row matches nothing, and the call
                // completes without error.
                return "UPDATE OR ABORT `Torrent` SET `id` = ?,`name` = ?,`downloadPath` = ?,`dateAdded` = ?,`error` = ?,`from` = ?,`manuallyPaused` = ?,`fromMagnet` = ?,`magnet` = ?,`downloadingMetadata` = ?,`visibility` = ?,`speedUp` = ?,`dotText` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Torrent value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                final String _tmp;
                _tmp = UriConverter.convertToString(value.downloadPath);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                stmt.bindLong(4, value.dateAdded);
                if (value.error == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.error);
                }
                if (value.from == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.from);
                }
                final int _tmp_1;
                _tmp_1 = value.manuallyPaused ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isFromMagnet() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                if (value.getMagnet() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMagnet());
                }
                final int _tmp_3;
                _tmp_3 = value.downloadingMetadata ? 1 : 0;
                stmt.bindLong(10, _tmp_3);
                stmt.bindLong(11, value.visibility);
                final int _tmp_4;
                _tmp_4 = value.speedUp ? 1 : 0;
                stmt.bindLong(12, _tmp_4);
                if (value.dotText == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.dotText);
                }
                // WHERE clause parameter
                if (value.id == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.id);
                }
            }
        };
    }

    /**
     * Room first checks that the caller is not inside a suspending transaction, then wraps the
     * single insert in its own transaction. If the insert throws, setTransactionSuccessful is
     * skipped, endTransaction in the finally block rolls back, and the exception reaches the
     * caller.
     */
    @Override
    public void insert(Torrent query) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A constraint failure from INSERT OR ABORT is thrown here, before the transaction is
            // marked successful.
            __insertionAdapterOfTorrent.insert(query);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Uses the same transaction pattern as insert. handle returns the number of rows deleted, but
     * that count is discarded, so deleting a Torrent that was never stored is silent.
     */
    @Override
    public void delete(Torrent query) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfTorrent.handle(query);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Uses the same transaction pattern as insert. The affected-row count from handle is
     * discarded, so an update that matched no row gives the caller no sign that nothing changed.
     */
    @Override
    public void update(Torrent query) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfTorrent.handle(query);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs an unfiltered query synchronously on the calling thread and returns one Torrent per
     * row. The query has no ORDER BY, so rows come in whatever order SQLite yields. An empty table
     * gives an empty list, never null.
     */
    @Override
    public List<Torrent> getAllTorrents() {
        final String _sql = "SELECT * FROM Torrent";
        // Takes a statement with zero argument slots from Room's shared pool. The statement must
        // be released once the cursor is finished, and the finally block does this.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false asks DBUtil not to copy the cursor into memory, and null means no cancellation
        // signal, so the query cannot be cancelled part-way.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved by name once, before the loop, so the mapping does not
            // depend on the order in which SELECT * returns columns. If a column is missing, this
            // call throws rather than letting later reads use a wrong index.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
            final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
            final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
            final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
            final int _cursorIndexOfManuallyPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "manuallyPaused");
            final int _cursorIndexOfFromMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMagnet");
            final int _cursorIndexOfMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "magnet");
            final int _cursorIndexOfDownloadingMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadingMetadata");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
            final int _cursorIndexOfSpeedUp = CursorUtil.getColumnIndexOrThrow(_cursor, "speedUp");
            final int _cursorIndexOfDotText = CursorUtil.getColumnIndexOrThrow(_cursor, "dotText");
            // The list is presized to the cursor's row count, so it does not grow while being
            // filled; for an empty table the count is 0.
            final List<Torrent> _result = new ArrayList<Torrent>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop body runs exactly once per row
            // and not at all for an empty result.
            while(_cursor.moveToNext()) {
                final Torrent _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final Uri _tmpDownloadPath;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfDownloadPath);
                // Stored text is turned back into a Uri by the same converter class the write
                // adapters use; a NULL column yields whatever the converter returns for a null
                // string.
                _tmpDownloadPath = UriConverter.convertToUri(_tmp);
                final long _tmpDateAdded;
                _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
                final String _tmpFrom;
                _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
                final boolean _tmpManuallyPaused;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfManuallyPaused);
                // Any nonzero value reads as true: a stored 1 gives true and 0 gives false.
                _tmpManuallyPaused = _tmp_1 != 0;
                final boolean _tmpFromMagnet;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfFromMagnet);
                _tmpFromMagnet = _tmp_2 != 0;
                final String _tmpMagnet;
                _tmpMagnet = _cursor.getString(_cursorIndexOfMagnet);
                final boolean _tmpSpeedUp;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSpeedUp);
                _tmpSpeedUp = _tmp_3 != 0;
                final String _tmpDotText;
                _tmpDotText = _cursor.getString(_cursorIndexOfDotText);
                // The constructor takes ten of the thirteen columns in its own argument order,
                // which differs from the table order: id, magnet, fromMagnet, downloadPath, name,
                // manuallyPaused, dateAdded, from, speedUp, dotText. Swapping two arguments of the
                // same type, such as name and from, would compile but store values in the wrong
                // fields.
                _item = new Torrent(_tmpId,_tmpMagnet,_tmpFromMagnet,_tmpDownloadPath,_tmpName,_tmpManuallyPaused,_tmpDateAdded,_tmpFrom,_tmpSpeedUp,_tmpDotText);
                // error, downloadingMetadata and visibility are not constructor arguments, so they
                // are assigned on the built object. Any value the constructor gave these fields is
                // replaced by the stored one.
                _item.error = _cursor.getString(_cursorIndexOfError);
                final boolean _tmpDownloadingMetadata;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfDownloadingMetadata);
                _tmpDownloadingMetadata = _tmp_4 != 0;
                _item.downloadingMetadata = _tmpDownloadingMetadata;
                // visibility comes back as the same int that was bound as a long on write.
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and returning the statement to the pool happen on every exit,
            // including an exception thrown while mapping a row.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Torrent findTorrentById(String id) {
        final String _sql = "SELECT * FROM Torrent WHERE id = ?";
        // Reserves one argument slot; statement argument indices start at 1, which is why
        // _argIndex starts there.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id is bound as NULL rather than passed to bindString.
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        // This check runs after binding but before the query, so a caller inside a suspending
        // transaction fails before any database access.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
            final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
            final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
            final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
            final int _cursorIndexOfManuallyPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "manuallyPaused");
            final int _cursorIndexOfFromMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMagnet");
            final int _cursorIndexOfMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "magnet");
            final int _cursorIndexOfDownloadingMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadingMetadata");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
            final int _cursorIndexOfSpeedUp = CursorUtil.getColumnIndexOrThrow(_cursor, "speedUp");
            final int _cursorIndexOfDotText = CursorUtil.getColumnIndexOrThrow(_cursor, "dotText");
            final Torrent _result;
            // Only the first row is mapped; if several rows shared the id, the rest would be
            // ignored.
            if (_cursor.moveToFirst()) {
                final Torrent _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final Uri _tmpDownloadPath;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfDownloadPath);
                _tmpDownloadPath = UriConverter.convertToUri(_tmp);
                final long _tmpDateAdded;
                _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
                final String _tmpFrom;
                _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
                final boolean _tmpManuallyPaused;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfManuallyPaused);
                _tmpManuallyPaused = _tmp_1 != 0;
                final boolean _tmpFromMagnet;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfFromMagnet);
                _tmpFromMagnet = _tmp_2 != 0;
                final String _tmpMagnet;
                _tmpMagnet = _cursor.getString(_cursorIndexOfMagnet);
                final boolean _tmpSpeedUp;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSpeedUp);
                _tmpSpeedUp = _tmp_3 != 0;
                final String _tmpDotText;
                _tmpDotText = _cursor.getString(_cursorIndexOfDotText);
                // Argument order must match the Torrent constructor, as in getAllTorrents; the
                // three remaining columns are assigned just below.
                _item = new Torrent(_tmpId,_tmpMagnet,_tmpFromMagnet,_tmpDownloadPath,_tmpName,_tmpManuallyPaused,_tmpDateAdded,_tmpFrom,_tmpSpeedUp,_tmpDotText);
                _item.error = _cursor.getString(_cursorIndexOfError);
                final boolean _tmpDownloadingMetadata;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfDownloadingMetadata);
                _tmpDownloadingMetadata = _tmp_4 != 0;
                _item.downloadingMetadata = _tmpDownloadingMetadata;
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result = _item;
            } else {
                // No matching row gives a null result, which the caller must check.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool whether a row was found,
            // none was found, or mapping threw.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Single<Torrent> findTorrentByIdSingle(String id) {
        final String _sql = "SELECT * FROM Torrent WHERE id = ?";
        // Unlike the blocking readers, this statement is not released when the method returns,
        // because the callable below reuses it on every subscription.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        // RxRoom turns the callable into a Single whose success value is the returned Torrent and
        // whose error is any exception thrown inside call.
        return RxRoom.createSingle(new Callable<Torrent>() {
            @Override
            public Torrent call() throws Exception {
                // No transaction assertion is made here; the query runs on whatever thread the
                // subscription executes on, with a fresh cursor for each run.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indices are looked up on every run because each run opens a new cursor.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
                    final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
                    final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
                    final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
                    final int _cursorIndexOfManuallyPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "manuallyPaused");
                    final int _cursorIndexOfFromMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMagnet");
                    final int _cursorIndexOfMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "magnet");
                    final int _cursorIndexOfDownloadingMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadingMetadata");
                    final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
                    final int _cursorIndexOfSpeedUp = CursorUtil.getColumnIndexOrThrow(_cursor, "speedUp");
                    final int _cursorIndexOfDotText = CursorUtil.getColumnIndexOrThrow(_cursor, "dotText");
                    final Torrent _result;
                    // Only the first matching row is used, as in findTorrentById.
                    if (_cursor.moveToFirst()) {
                        final Torrent _item;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final Uri _tmpDownloadPath;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfDownloadPath);
                        _tmpDownloadPath = UriConverter.convertToUri(_tmp);
                        final long _tmpDateAdded;
                        _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
                        final String _tmpFrom;
                        _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
                        final boolean _tmpManuallyPaused;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfManuallyPaused);
                        _tmpManuallyPaused = _tmp_1 != 0;
                        final boolean _tmpFromMagnet;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfFromMagnet);
                        _tmpFromMagnet = _tmp_2 != 0;
                        final String _tmpMagnet;
                        _tmpMagnet = _cursor.getString(_cursorIndexOfMagnet);
                        final boolean _tmpSpeedUp;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfSpeedUp);
                        _tmpSpeedUp = _tmp_3 != 0;
                        final String _tmpDotText;
                        _tmpDotText = _cursor.getString(_cursorIndexOfDotText);
                        // Same construction and field assignments as the blocking readers, so a
                        // change to the Torrent mapping must be repeated here.
                        _item = new Torrent(_tmpId,_tmpMagnet,_tmpFromMagnet,_tmpDownloadPath,_tmpName,_tmpManuallyPaused,_tmpDateAdded,_tmpFrom,_tmpSpeedUp,_tmpDotText);
                        _item.error = _cursor.getString(_cursorIndexOfError);
                        final boolean _tmpDownloadingMetadata;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfDownloadingMetadata);
                        _tmpDownloadingMetadata = _tmp_4 != 0;
                        _item.downloadingMetadata = _tmpDownloadingMetadata;
                        _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                        _result = _item;
                    } else {
                        _result = null;
                    }
                    // A single result must not be empty
                    if(_result == null) {
                        // getSql supplies the query text, so the exception message names the
                        // statement that returned no rows; subscribers receive this exception
                        // through onError.
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run; the bound statement stays usable for the
                    // next subscription.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled statement is released only when the garbage collector finalizes this
                // callable, so its return to the pool follows GC timing, not the end of any
                // subscription.
                _statement.release();
            }
        });
    }

    @Override
    public Flowable<Torrent> findTorrentByIdFlowable(String id) {
        final String _sql = "SELECT * FROM Torrent WHERE id = ?";
        // The statement is bound once and shared by every re-run of the callable, so the id cannot
        // change for the life of this stream.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        // The false argument runs each query outside a transaction. The table array names what
        // Room watches for invalidation, so writes to Torrent, including those made through
        // insert, update and delete above, trigger another run.
        return RxRoom.createFlowable(__db, false, new String[]{"Torrent"}, new Callable<Torrent>() {
            @Override
            public Torrent call() throws Exception {
                // Each re-run opens its own cursor against the same bound statement.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
                    final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
                    final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
                    final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
                    final int _cursorIndexOfManuallyPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "manuallyPaused");
                    final int _cursorIndexOfFromMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "fromMagnet");
                    final int _cursorIndexOfMagnet = CursorUtil.getColumnIndexOrThrow(_cursor, "magnet");
                    final int _cursorIndexOfDownloadingMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadingMetadata");
                    final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
                    final int _cursorIndexOfSpeedUp = CursorUtil.getColumnIndexOrThrow(_cursor, "speedUp");
                    final int _cursorIndexOfDotText = CursorUtil.getColumnIndexOrThrow(_cursor, "dotText");
                    final Torrent _result;
                    // Only the first matching row is mapped, as in the other lookups by id.
                    if (_cursor.moveToFirst()) {
                        final Torrent _item;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final Uri _tmpDownloadPath;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfDownloadPath);
                        _tmpDownloadPath = UriConverter.convertToUri(_tmp);
                        final long _tmpDateAdded;
                        _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
                        final String _tmpFrom;
                        _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
                        final boolean _tmpManuallyPaused;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfManuallyPaused);
                        _tmpManuallyPaused = _tmp_1 != 0;
                        final boolean _tmpFromMagnet;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfFromMagnet);
                        _tmpFromMagnet = _tmp_2 != 0;
                        final String _tmpMagnet;
                        _tmpMagnet = _cursor.getString(_cursorIndexOfMagnet);
                        final boolean _tmpSpeedUp;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfSpeedUp);
                        _tmpSpeedUp = _tmp_3 != 0;
                        final String _tmpDotText;
                        _tmpDotText = _cursor.getString(_cursorIndexOfDotText);
                        // Same construction and field assignments as the other readers; keep the
                        // four copies in step when the Torrent columns change.
                        _item = new Torrent(_tmpId,_tmpMagnet,_tmpFromMagnet,_tmpDownloadPath,_tmpName,_tmpManuallyPaused,_tmpDateAdded,_tmpFrom,_tmpSpeedUp,_tmpDotText);
                        _item.error = _cursor.getString(_cursorIndexOfError);
                        final boolean _tmpDownloadingMetadata;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfDownloadingMetadata);
                        _tmpDownloadingMetadata = _tmp_4 != 0;
                        _item.downloadingMetadata = _tmpDownloadingMetadata;
                        _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                        _result = _item;
                    } else {
                        // Unlike the Single variant, a missing row returns null here instead of
                        // throwing. RxJava 2 streams cannot carry null, so Room's Flowable skips
                        // that run without emitting an item or an error, and a later run that
                        // finds the row emits it.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed after every run, including runs that found no row or
                    // threw while mapping.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // As in the Single variant, the shared statement is released only when the garbage
                // collector finalizes this callable.
                _statement.release();
            }
        });
    }
}
