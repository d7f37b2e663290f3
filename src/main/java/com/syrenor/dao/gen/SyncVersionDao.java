/*
 * Maps SyncVersion entities onto the sync_version table, whose columns are _id, gridSiteVer and
 * bookmarkVer. bindValues writes an entity into statement positions 1 to 3. readRow builds a new
 * entity from the cursor, and updateEntityFromCursor fills an existing one; both start at a
 * caller-given column offset. After an insert the row id is written back into the entity, and
 * entities passed to onAttach are linked to this DAO's session. The companion creates the table
 * and reports column defaults, and Properties lists the columns in index order.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.DaoManager;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SyncVersionDao extends AbstractDao<SyncVersion, Long> {
    public static final Companion companion = new Companion(null);
    private final DaoSession daoSession;

    public SyncVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, (DaoManager) daoSession);
        this.daoSession = daoSession;
    }

    protected void bindValues(Statement stmt, SyncVersion entity) {
        Intrinsics.checkNotNullParameter(stmt, "stmt");
        Intrinsics.checkNotNullParameter(entity, "entity");
        entity.beforeBindValues();
        // Clears old bindings so a null id leaves slot 1 unbound, letting SQLite assign the
        // AUTOINCREMENT key.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind positions are column index plus one: grid site version goes to gridSiteVer at 2,
        // bookmark version to bookmarkVer at 3.
        stmt.bindString(2, entity.getGridSiteVersion());
        stmt.bindString(3, entity.getBookmarkVersion());
    }

    /**
     * Same layout as the Statement overload; a column change must be made in both.
     */
    protected void bindValues(SQLiteStatement stmt, SyncVersion entity) {
        Intrinsics.checkNotNullParameter(stmt, "stmt");
        Intrinsics.checkNotNullParameter(entity, "entity");
        entity.beforeBindValues();
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getGridSiteVersion());
        stmt.bindString(3, entity.getBookmarkVersion());
    }

    protected void onAttach(SyncVersion entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        super.onAttach(entity);
        // Links the entity to this session so it can reach its DAO.
        entity.attachDaoSession(this.daoSession);
    }

    public Long readKeyAt(Cursor cursor, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        int index = offset + 0;
        // A NULL key column yields null rather than 0.
        return cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
    }

    /**
     * With offset 0 the id is read from column 0, grid site version from 1 and bookmark version
     * from 2; a NULL version column makes the not-null check throw.
     */
    public SyncVersion readRow(Cursor cursor, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        int cursorIndex = offset + 0;
        Long id = cursor.isNull(cursorIndex) ? null : Long.valueOf(cursor.getLong(cursorIndex));
        String gridSiteVersion = cursor.getString(offset + 1);
        Intrinsics.checkNotNullExpressionValue(gridSiteVersion, "cursor.getString(offset + 1)");
        String bookmarkVersion = cursor.getString(offset + 2);
        Intrinsics.checkNotNullExpressionValue(bookmarkVersion, "cursor.getString(offset + 2)");
        return new SyncVersion(id, gridSiteVersion, bookmarkVersion);
    }

    /**
     * Same column order as readRow, but writes into the given entity through its setters, which
     * also reject null versions.
     */
    protected void updateEntityFromCursor(Cursor cursor, SyncVersion entity, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        Intrinsics.checkNotNullParameter(entity, "entity");
        int cursorIndex = offset + 0;
        entity.setId(cursor.isNull(cursorIndex) ? null : Long.valueOf(cursor.getLong(cursorIndex)));
        String gridSiteVersion = cursor.getString(offset + 1);
        Intrinsics.checkNotNullExpressionValue(gridSiteVersion, "cursor.getString(offset + 1)");
        entity.setGridSiteVersion(gridSiteVersion);
        String bookmarkVersion = cursor.getString(offset + 2);
        Intrinsics.checkNotNullExpressionValue(bookmarkVersion, "cursor.getString(offset + 2)");
        entity.setBookmarkVersion(bookmarkVersion);
    }

    protected Long updateKeyAfterInsert(SyncVersion entity, long rowId) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        // Stores the id SQLite assigned so later updates target this row.
        entity.setId(rowId);
        return rowId;
    }

    public Long getPrimaryKey(SyncVersion entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        return entity.getId();
    }

    /**
     * A null id marks an entity not yet inserted.
     */
    protected boolean hasKey(SyncVersion entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        return entity.getId() != null;
    }

    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Switches on the name's hash code and confirms with equals. Returns "0" for
         * gridSiteVersion and bookmarkVersion, as in the DEFAULT 0 of createTable, and null for id
         * or any other name.
         */
        public final String getDefaultValue(Column property) {
            Intrinsics.checkNotNullParameter(property, "property");
            String name = property.getName();
            switch (name.hashCode()) {
                case -1401299861:
                    if (name.equals("gridSiteVersion")) {
                        return "0";
                    }
                    return null;
                case -701372734:
                    if (name.equals("bookmarkVersion")) {
                        return "0";
                    }
                    return null;
                default:
                    return null;
            }
        }

        /**
         * True only for the two version properties; id and unknown names give false. It matches on
         * property names, not column names.
         */
        public final boolean isNonIdColumn(Column property) {
            Intrinsics.checkNotNullParameter(property, "property");
            String name = property.getName();
            switch (name.hashCode()) {
                case -1401299861:
                    if (name.equals("gridSiteVersion")) {
                        return true;
                    }
                    return false;
                case -701372734:
                    if (name.equals("bookmarkVersion")) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        /**
         * ifNotExists adds IF NOT EXISTS so an existing table is left alone; without it the
         * statement fails if the table exists.
         */
        public final void createTable(Database db, boolean ifNotExists) {
            Intrinsics.checkNotNullParameter(db, "db");
            db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "\"sync_version\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"gridSiteVer\" TEXT NOT NULL DEFAULT 0 ,\"bookmarkVer\" TEXT NOT NULL DEFAULT 0 );");
        }
    }

    public static final class Properties {
        public static final Properties INSTANCE = new Properties();
        private static final Column idProperty = new Column(0, long.class, "id", true, "_id");
        /**
         * Property gridSiteVersion lives in column gridSiteVer; bookmarkVersion below likewise
         * lives in bookmarkVer.
         */
        private static final Column gridSiteVersionProperty = new Column(1, String.class, "gridSiteVersion", false, "gridSiteVer");
        private static final Column bookmarkVersionProperty = new Column(2, String.class, "bookmarkVersion", false, "bookmarkVer");

        private Properties() {
        }

        /**
         * Returns a new array each call, in index order, matching the bind and cursor positions.
         */
        public final Column[] getAllColumns() {
            return new Column[]{idProperty, gridSiteVersionProperty, bookmarkVersionProperty};
        }
    }
}
