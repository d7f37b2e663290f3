/*
 * Maps rows of the bookmarks SQLite table to FavoriteItem objects and back for the AbstractDao
 * base class. Properties fixes each column's index, and Companion creates the table and reports
 * per-property defaults and NOT NULL flags. The two bindValues overloads copy an entity into
 * 1-based statement parameters, while readRow and updateEntityFromCursor copy a cursor row back
 * starting at a given offset. After an insert the new row id returns to the entity through
 * updateKeyAfterInsert, and onAttach links each entity to the shared DaoSession. The operation and
 * randomId columns pass through converter fields in both directions.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.QueryObserver;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

/**
 * DAO for the "bookmarks" table, mapping rows to FavoriteItem. Column positions are shared by
 * Properties, createTable, bindValues, readEntity and readInto, so changing one means changing
 * all five.
 */
public final class BookmarkDao extends AbstractDao<FavoriteItem, Long> {

    public static final Companion companion = new Companion();

    @NonNull
    private final DaoSession daoSession;
    /**
     * Converts the operation column: getIdOf turns the entity's value into the stored int when
     * binding, and fromId turns that int back into an ItemType when reading.
     */
    private final EntityPropertyMapper operationConverter = new EntityPropertyMapper();
    /**
     * Converts the randomId column: asLong is applied to the entity's sync time when binding, and
     * nowIfZero to the stored long when reading.
     */
    private final TimeProvider randomIdConverter = new TimeProvider();

    /**
     * Column index n here is bound to statement parameter n + 1 and read from cursor position
     * offset + n; for example, position at index 6 binds to parameter 7.
     */
    public static final class Properties {

        private Properties() {
        }

        public static final Properties INSTANCE = new Properties();

        private static final Column id = new Column(0, long.class, "id", true, "_id");
        private static final Column title = new Column(1, String.class, "title", false, "title");
        private static final Column url = new Column(2, String.class, "url", false, "url");
        private static final Column createdDate = new Column(3, long.class, "createdDate", false, "created");
        /**
         * The Companion switches key on this third argument, updateDate, not on the SQL column
         * name last_modify_time.
         */
        private static final Column updateDate = new Column(4, long.class, "updateDate", false, "last_modify_time");
        private static final Column logoUrl = new Column(5, String.class, "logoUrl", false, "logoUrl");
        private static final Column position = new Column(6, int.class, "position", false, "pos");
        private static final Column parentId = new Column(7, long.class, "parentId", false, "parent");
        private static final Column isFolder = new Column(8, boolean.class, "isFolder", false, "folder");
        private static final Column logoByte = new Column(9, byte[].class, "logoByte", false, "logoByte");
        private static final Column operation = new Column(10, int.class, "operation", false, "operation");
        private static final Column randomId = new Column(11, long.class, "randomId", false, "randomId");

        public final Column getId() {
            return id;
        }

        public final Column getTitle() {
            return title;
        }

        public final Column getUrl() {
            return url;
        }

        public final Column getCreatedDate() {
            return createdDate;
        }

        public final Column getPosition() {
            return position;
        }

        public final Column getParentId() {
            return parentId;
        }

        public final Column getIsFolder() {
            return isFolder;
        }

        public final Column getOperation() {
            return operation;
        }

        public final Column getRandomId() {
            return randomId;
        }

        /**
         * Returns a new array in index order on each call; DaoSession builds the bookmarks
         * DaoConfig from it.
         */
        @NonNull
        public final Column[] getAllProperties() {
            return new Column[]{id, title, url, createdDate, updateDate, logoUrl, position, parentId, isFolder, logoByte, operation, randomId};
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * With ifNotExists false, SQLite raises an error if the table already exists. Column order
         * here must match Properties, and the DEFAULT and NOT NULL clauses must stay in step with
         * getDefaultValue and isNotNull.
         */
        public final void createTable(@NonNull Database db, boolean ifNotExists) {
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            // Apart from _id, logoByte is the only column without NOT NULL, matching the one
            // nullable data bind; title, url and logoUrl have no DEFAULT, so an insert must supply
            // them.
            String sql = "CREATE TABLE " + constraint + "\"bookmarks\" ("
                    + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "\"title\" TEXT NOT NULL ,"
                    + "\"url\" TEXT NOT NULL ,"
                    + "\"created\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"last_modify_time\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"logoUrl\" TEXT NOT NULL ,"
                    + "\"pos\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"parent\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"folder\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"logoByte\" BLOB,"
                    + "\"operation\" INTEGER NOT NULL DEFAULT 0 ,"
                    + "\"randomId\" INTEGER NOT NULL DEFAULT 0 );";
            db.execSQL(sql);
        }

        // SQL default value of a property's column, or null when it has none
        @Nullable
        public final String getDefaultValue(@NonNull Column p) {
            // Each column with DEFAULT 0 in createTable returns "0"; id, title, url, logoUrl,
            // logoByte and unknown names return null.
            switch (p.getName()) {
                case "createdDate":
                    return "0";
                case "updateDate":
                    return "0";
                case "position":
                    return "0";
                case "parentId":
                    return "0";
                case "isFolder":
                    return "0";
                case "operation":
                    return "0";
                case "randomId":
                    return "0";
                default:
                    break;
            }
            return null;
        }

        // Whether a property's column is declared NOT NULL
        public final boolean isNotNull(@NonNull Column p) {
            // True for the ten columns declared NOT NULL; id, logoByte and unknown names return
            // false.
            switch (p.getName()) {
                case "title":
                    return true;
                case "url":
                    return true;
                case "createdDate":
                    return true;
                case "updateDate":
                    return true;
                case "logoUrl":
                    return true;
                case "position":
                    return true;
                case "parentId":
                    return true;
                case "isFolder":
                    return true;
                case "operation":
                    return true;
                case "randomId":
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Accepts only BookmarkObserver and delegates to the base class; unregisterObserver below does
     * the same.
     */
    public final void registerObserver(@NonNull BookmarkObserver observer) {
        super.registerObserver(observer);
    }

    public final void unregisterObserver(@NonNull BookmarkObserver observer) {
        super.unregisterObserver(observer);
    }

    public BookmarkDao(@NonNull DaoConfig config, @NonNull DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * beforeBindValues runs before any getter is read, and clearBindings resets every parameter to
     * NULL so a value from the previous entity cannot remain in a slot skipped below. The
     * SQLiteStatement overload must bind identically.
     */
    protected void bindValues(@NonNull Statement stmt,
                              @NonNull FavoriteItem entity) {
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite assigns _id through
        // AUTOINCREMENT.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        stmt.bindLong(4, entity.getCreateTime());
        stmt.bindLong(5, entity.getUpdateDate());
        stmt.bindString(6, entity.getLogoUrl());
        stmt.bindLong(7, entity.getPosition());
        // Parameter 8 is the parent column, filled from getVersion; updateEntityFromCursor writes
        // it back through setVersion.
        stmt.bindLong(8, entity.getVersion());
        // Stored as 1 or 0; the read methods treat any nonzero value as true.
        stmt.bindLong(9, entity.isFolder() ? 1L : 0L);
        byte[] _icon = entity.getIcon();
        // A null icon leaves logoByte NULL, which its column allows.
        if (_icon != null) {
            stmt.bindBlob(10, _icon);
        }
        stmt.bindLong(11, operationConverter.getIdOf(entity.getOperation()));
        stmt.bindLong(12, randomIdConverter.asLong(entity.getSyncTime()));
    }

    /**
     * Binds in the same order as the Statement overload above; Android's
     * SQLiteStatement.bindString throws IllegalArgumentException on null, so title, url and
     * logoUrl must be non-null here.
     */
    protected void bindValues(@NonNull SQLiteStatement stmt,
                              @NonNull FavoriteItem entity) {
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        stmt.bindLong(4, entity.getCreateTime());
        stmt.bindLong(5, entity.getUpdateDate());
        stmt.bindString(6, entity.getLogoUrl());
        stmt.bindLong(7, entity.getPosition());
        stmt.bindLong(8, entity.getVersion());
        stmt.bindLong(9, entity.isFolder() ? 1L : 0L);
        byte[] _icon = entity.getIcon();
        if (_icon != null) {
            stmt.bindBlob(10, _icon);
        }
        stmt.bindLong(11, operationConverter.getIdOf(entity.getOperation()));
        stmt.bindLong(12, randomIdConverter.asLong(entity.getSyncTime()));
    }

    /**
     * super.onAttach runs before the entity receives the DaoSession this DAO was built with.
     */
    protected void onAttach(@NonNull FavoriteItem entity) {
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
     * offset is the cursor index of this row's _id, so the columns may start later in a wider row;
     * with offset 3, title is read from index 4 and randomId from index 14.
     */
    @NonNull
    @Override
    public FavoriteItem readRow(@NonNull Cursor cursor, int offset) {
        Long _id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        String _title = cursor.getString(offset + 1);
        String _url = cursor.getString(offset + 2);
        long _createdDate = cursor.getLong(offset + 3);
        long _lastModifyTime = cursor.getLong(offset + 4);
        String _logoUrl = cursor.getString(offset + 5);
        int _position = cursor.getInt(offset + 6);
        long _parentId = cursor.getLong(offset + 7);
        boolean _isFolder = cursor.getShort(offset + 8) != 0;
        byte[] _icon = cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9);
        // fromId reverses the getIdOf mapping used when binding.
        ItemType _operation = operationConverter.fromId(cursor.getInt(offset + 10));
        long _randomId = randomIdConverter.nowIfZero(cursor.getLong(offset + 11));
        FavoriteItem entity = new FavoriteItem(_id, _title, _url, _createdDate, _lastModifyTime, _logoUrl, _position, _parentId, _isFolder, _icon, _operation, _randomId);
        return entity;
    }

    /**
     * Uses the same offsets and converters as readRow but writes into an existing entity, so the
     * two must change together.
     */
    @Override
    protected void updateEntityFromCursor(@NonNull Cursor cursor, @NonNull FavoriteItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setUrl(cursor.getString(offset + 2));
        entity.setCreateTime(cursor.getLong(offset + 3));
        entity.setUpdateDate(cursor.getLong(offset + 4));
        entity.setLogoUrl(cursor.getString(offset + 5));
        entity.setPosition(cursor.getInt(offset + 6));
        entity.setVersion(cursor.getLong(offset + 7));
        entity.setFolder(cursor.getShort(offset + 8) != 0);
        entity.setIcon(cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9));
        entity.setOperation(operationConverter.fromId(cursor.getInt(offset + 10)));
        entity.setSyncTime(randomIdConverter.nowIfZero(cursor.getLong(offset + 11)));
    }

    /**
     * _id is INTEGER PRIMARY KEY, so the SQLite rowid of the inserted row equals _id and becomes
     * the entity's key.
     */
    @Override
    protected Long updateKeyAfterInsert(@NonNull FavoriteItem entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getPrimaryKey(@NonNull FavoriteItem entity) {
        return entity.getId();
    }

    /**
     * False exactly when getId is null, as before the entity's first insert.
     */
    @Override
    protected boolean hasKey(@NonNull FavoriteItem entity) {
        return entity.getId() != null;
    }

    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }

    /**
     * Observer type bound to FavoriteItem, the only kind registerObserver here accepts; it adds no
     * members.
     */
    public static abstract class BookmarkObserver extends QueryObserver<FavoriteItem> {
    }
}
