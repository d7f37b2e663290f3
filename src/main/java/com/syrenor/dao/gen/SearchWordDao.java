/*
 * Maps Tab entities onto the search_word table, whose columns are _id, title, url, updDate and
 * type. bindValues writes an entity into a statement at positions 1 to 5. readRow and
 * updateEntityFromCursor read the same columns from a cursor offset, with ItemTypeConverter
 * turning the type column into Tab.TabType and back. After an insert the new row id is stored back
 * into the entity, and entities passed to onAttach are linked to this DAO's session. The companion
 * builds the table and answers per-column defaults, and Properties lists the columns in index
 * order.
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

public final class SearchWordDao extends AbstractDao<Tab, Long> {
    public static final Companion companion = new Companion(null);
    private final DaoSession daoSession;
    private final ItemTypeConverter typeConverter = new ItemTypeConverter();

    public SearchWordDao(DaoConfig config, DaoSession daoSession) {
        super(config, (DaoManager) daoSession);
        this.daoSession = daoSession;
    }

    protected void bindValues(Statement stmt, Tab entity) {
        Intrinsics.checkNotNullParameter(stmt, "stmt");
        Intrinsics.checkNotNullParameter(entity, "entity");
        entity.beforeBindValues();
        // Clearing first matters when id is null: slot 1 is then left unbound, so SQLite stores
        // NULL and the AUTOINCREMENT key assigns a new id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        // The entity's timestamp goes into the column named updDate.
        stmt.bindLong(4, entity.getTimestamp());
        // The converter returns a boxed Integer holding the type id, which is unboxed and widened
        // for bindLong.
        stmt.bindLong(5, this.typeConverter.convertToDatabaseValue(entity.getType()).intValue());
    }

    /**
     * Same layout as the Statement overload; the two must stay in step.
     */
    protected void bindValues(SQLiteStatement stmt, Tab entity) {
        Intrinsics.checkNotNullParameter(stmt, "stmt");
        Intrinsics.checkNotNullParameter(entity, "entity");
        entity.beforeBindValues();
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        stmt.bindLong(4, entity.getTimestamp());
        stmt.bindLong(5, this.typeConverter.convertToDatabaseValue(entity.getType()).intValue());
    }

    protected void onAttach(Tab entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        super.onAttach(entity);
        // Lets the entity reach the session it was loaded or saved through.
        entity.attachDaoSession(this.daoSession);
    }

    public Long readKeyAt(Cursor cursor, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        int index = offset + 0;
        return cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
    }

    /**
     * Positions are relative to offset; with offset 0, _id is column 0, title 1, url 2, updDate 3
     * and type 4. A NULL _id becomes a null id, while a NULL title or url makes the not-null check
     * throw.
     */
    public Tab readRow(Cursor cursor, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        int cursorIndex = offset + 0;
        Long id = cursor.isNull(cursorIndex) ? null : Long.valueOf(cursor.getLong(cursorIndex));
        String title = cursor.getString(offset + 1);
        Intrinsics.checkNotNullExpressionValue(title, "cursor.getString(offset + 1)");
        String url = cursor.getString(offset + 2);
        Intrinsics.checkNotNullExpressionValue(url, "cursor.getString(offset + 2)");
        return new Tab(id, title, url, cursor.getLong(offset + 3), this.typeConverter.convertToEntityProperty(cursor.getInt(offset + 4)));
    }

    protected void updateEntityFromCursor(Cursor cursor, Tab entity, int offset) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        Intrinsics.checkNotNullParameter(entity, "entity");
        int cursorIndex = offset + 0;
        entity.setId(cursor.isNull(cursorIndex) ? null : Long.valueOf(cursor.getLong(cursorIndex)));
        String title = cursor.getString(offset + 1);
        Intrinsics.checkNotNullExpressionValue(title, "cursor.getString(offset + 1)");
        entity.setTitle(title);
        String url = cursor.getString(offset + 2);
        Intrinsics.checkNotNullExpressionValue(url, "cursor.getString(offset + 2)");
        entity.setUrl(url);
        entity.setTimestamp(cursor.getLong(offset + 3));
        entity.setType(this.typeConverter.convertToEntityProperty(cursor.getInt(offset + 4)));
    }

    /**
     * Writes the row id SQLite returned into the entity so later updates and deletes address that
     * row.
     */
    protected Long updateKeyAfterInsert(Tab entity, long rowId) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        entity.setId(rowId);
        return rowId;
    }

    public Long getPrimaryKey(Tab entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        return entity.getId();
    }

    /**
     * A null id marks an entity that has not been inserted yet.
     */
    protected boolean hasKey(Tab entity) {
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
         * Branches on the hash code of the property name and confirms it with equals. Returns "0"
         * for updateDate and type, matching their DEFAULT 0 in createTable, and null for id,
         * title, url and any other name.
         */
        public final String getDefaultValue(Column property) {
            Intrinsics.checkNotNullParameter(property, "property");
            switch (property.getName().hashCode()) {
                case -296415209:
                    if (property.getName().equals("updateDate")) {
                        return "0";
                    }
                    break;
                case 3575610:
                    if (property.getName().equals("type")) {
                        return "0";
                    }
                    break;
            }
            return null;
        }

        /**
         * Checks property names rather than column names; every listed property except id gives
         * true, and any other name gives false.
         */
        public final boolean isNonIdColumn(Column property) {
            Intrinsics.checkNotNullParameter(property, "property");
            switch (property.getName()) {
                case "title":
                case "url":
                case "type":
                case "updateDate":
                    return true;
                default:
                    return false;
            }
        }

        /**
         * With ifNotExists true the statement gains IF NOT EXISTS, so nothing happens when
         * search_word already exists; with false it fails on an existing table.
         */
        public final void createTable(Database db, boolean ifNotExists) {
            Intrinsics.checkNotNullParameter(db, "db");
            db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "\"search_word\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"title\" TEXT NOT NULL ,\"url\" TEXT NOT NULL ,\"updDate\" INTEGER NOT NULL DEFAULT 0 ,\"type\" INTEGER NOT NULL DEFAULT 0 );");
        }
    }

    public static final class Properties {
        public static final Properties INSTANCE = new Properties();
        /**
         * Each Column's first argument is its index, which is the cursor position read by readRow
         * at offset 0 and one less than the bind position.
         */
        private static final Column idProperty = new Column(0, long.class, "id", true, "_id");
        private static final Column titleProperty = new Column(1, String.class, "title", false, "title");
        private static final Column urlProperty = new Column(2, String.class, "url", false, "url");
        /**
         * Property updateDate is stored in column updDate.
         */
        private static final Column updateDateProperty = new Column(3, Long.TYPE, "updateDate", false, "updDate");
        private static final Column typeProperty = new Column(4, Integer.TYPE, "type", false, "type");

        private Properties() {
        }

        public final Column getTitleProperty() {
            return titleProperty;
        }

        public final Column getUrlProperty() {
            return urlProperty;
        }

        public final Column getTypeProperty() {
            return typeProperty;
        }

        /**
         * Builds a new array on each call, in index order.
         */
        public final Column[] getAllColumns() {
            return new Column[]{idProperty, titleProperty, urlProperty, updateDateProperty, typeProperty};
        }
    }
}
