/*
 * Maps rows of the tables_version table, which holds an id and six int counts, to TablesVersion
 * entities. Properties lists the seven columns in index order for DaoSession's config, and
 * Companion creates the table and reports defaults and NOT NULL per property. bindValues writes an
 * entity to statement parameters 1 to 7, and readRow and updateEntityFromCursor read the same
 * columns from offset + 0 to offset + 6. Inserted entities get their key back through
 * updateKeyAfterInsert, and onAttach links them to the session.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

/**
 * DAO for the tables_version table. Positions in Properties, createTable, bindValues and the read
 * methods must line up.
 */
public final class TablesVersionDao extends AbstractDao<TablesVersion, Long> {

    public static final Companion companion = new Companion();

    /**
     * Passed to each entity in onAttach.
     */
    @NonNull
    private final DaoSession daoSession;

    public static final class Properties {

        private Properties() {
        }

        public static final Properties INSTANCE = new Properties();

        /**
         * Index 0 is the only primary-key column, and its SQL name is _id; for the other six
         * columns the third argument equals the SQL column name, which is what the Companion
         * switches match.
         */
        private static final Column id = new Column(0, long.class, "id", true, "_id");
        private static final Column history = new Column(1, int.class, "history", false, "history");
        private static final Column bookmarks = new Column(2, int.class, "bookmarks", false, "bookmarks");
        private static final Column frequentVisit = new Column(3, int.class, "frequent_visit", false, "frequent_visit");
        private static final Column searchWord = new Column(4, int.class, "search_word", false, "search_word");
        private static final Column openHost = new Column(5, int.class, "open_host", false, "open_host");
        private static final Column syncVersion = new Column(6, int.class, "sync_version", false, "sync_version");

        /**
         * Array order is the column index order 0 to 6; DaoSession builds the tables_version
         * DaoConfig from it.
         */
        @NonNull
        public final Column[] getAllProperties() {
            return new Column[]{id, history, bookmarks, frequentVisit, searchWord, openHost, syncVersion};
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final void createTable(@NonNull Database db, boolean ifNotExists) {
            // With ifNotExists true SQLite skips creation when tables_version already exists; with
            // false it raises an error.
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            // Column order must match Properties. Each count column's DEFAULT 0 and NOT NULL must
            // stay in step with the switches below.
            String sql = "CREATE TABLE " + constraint + "\"tables_version\" ("
                    + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "\"history\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"bookmarks\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"frequent_visit\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"search_word\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"open_host\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"sync_version\" INTEGER NOT NULL DEFAULT 0 "
                    + ");";
            db.execSQL(sql);
        }

        // SQL default value of a property's column, or null when it has none
        @Nullable
        public final String getDefaultValue(@NonNull Column p) {
            // All six count columns have DEFAULT 0 and return "0"; id and unknown names return
            // null.
            switch (p.getName()) {
                case "history":
                    return "0";
                case "bookmarks":
                    return "0";
                case "frequent_visit":
                    return "0";
                case "search_word":
                    return "0";
                case "open_host":
                    return "0";
                case "sync_version":
                    return "0";
                default:
                    break;
            }
            return null;
        }

        // Whether a property's column is declared NOT NULL
        public final boolean isNotNull(@NonNull Column p) {
            // True for the six count columns; false for id, whose PRIMARY KEY column is not
            // declared NOT NULL, and for unknown names.
            switch (p.getName()) {
                case "history":
                    return true;
                case "bookmarks":
                    return true;
                case "frequent_visit":
                    return true;
                case "search_word":
                    return true;
                case "open_host":
                    return true;
                case "sync_version":
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    public TablesVersionDao(@NonNull DaoConfig config, @NonNull DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * clearBindings first resets every parameter to NULL, so a null id leaves _id NULL and
     * AUTOINCREMENT picks the key on insert. Column index n binds to parameter n + 1, so openHost
     * at index 5 goes to parameter 6.
     */
    protected void bindValues(@NonNull Statement stmt, @NonNull TablesVersion entity) {
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Each int count widens to long for bindLong; the read methods use getInt.
        stmt.bindLong(2, entity.getHistory());
        stmt.bindLong(3, entity.getBookmarks());
        stmt.bindLong(4, entity.getFrequentVisit());
        stmt.bindLong(5, entity.getSearchWord());
        stmt.bindLong(6, entity.getOpenHost());
        stmt.bindLong(7, entity.getSyncVersion());
    }

    /**
     * Same bindings for the platform SQLiteStatement; keep this identical to the Statement
     * overload.
     */
    protected void bindValues(@NonNull SQLiteStatement stmt, @NonNull TablesVersion entity) {
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getHistory());
        stmt.bindLong(3, entity.getBookmarks());
        stmt.bindLong(4, entity.getFrequentVisit());
        stmt.bindLong(5, entity.getSearchWord());
        stmt.bindLong(6, entity.getOpenHost());
        stmt.bindLong(7, entity.getSyncVersion());
    }

    /**
     * super.onAttach runs before the entity receives the session.
     */
    protected void onAttach(@NonNull TablesVersion entity) {
        super.onAttach(entity);
        entity.attachDaoSession(daoSession);
    }

    /**
     * isNull is checked first so a NULL _id gives null instead of a number.
     */
    @Override
    public Long readKeyAt(@NonNull Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * offset is the cursor index of _id; with offset 2, history is read from index 3 and
     * syncVersion from index 8.
     */
    @NonNull
    @Override
    public TablesVersion readRow(@NonNull Cursor cursor, int offset) {
        TablesVersion entity = new TablesVersion(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.getInt(offset + 2),
                cursor.getInt(offset + 3),
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5),
                cursor.getInt(offset + 6)
        );
        return entity;
    }

    /**
     * Uses the same offsets as readRow but writes into an existing entity instead of building one.
     */
    @Override
    protected void updateEntityFromCursor(@NonNull Cursor cursor, @NonNull TablesVersion entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHistory(cursor.getInt(offset + 1));
        entity.setBookmarks(cursor.getInt(offset + 2));
        entity.setFrequentVisit(cursor.getInt(offset + 3));
        entity.setSearchWord(cursor.getInt(offset + 4));
        entity.setOpenHost(cursor.getInt(offset + 5));
        entity.setSyncVersion(cursor.getInt(offset + 6));
    }

    /**
     * _id is INTEGER PRIMARY KEY, so SQLite's rowid for the new row equals _id and becomes the
     * entity's key.
     */
    @Override
    protected Long updateKeyAfterInsert(@NonNull TablesVersion entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getPrimaryKey(@NonNull TablesVersion entity) {
        return entity.getId();
    }

    /**
     * False exactly when getId is null, as for an entity made with the no-argument constructor and
     * not yet inserted.
     */
    @Override
    protected boolean hasKey(@NonNull TablesVersion entity) {
        return entity.getId() != null;
    }

    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }
}
