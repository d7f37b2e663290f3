/*
 * Maps HistoryEntity objects to rows of the history SQLite table for the AbstractDao base class.
 * Writes go through the two bindValues overloads, which fill statement slots 1 to 7. Reads go
 * through readRow or updateEntityFromCursor, which take columns offset+0 to offset+6 in the same
 * order. A null id or a null logo image leaves its slot NULL; SQLite's autoincrement fills a
 * missing id, and updateKeyAfterInsert copies it back. The nested schema object creates the table
 * and answers default and NOT NULL queries by property name, and the properties object holds the
 * column descriptors.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.QueryObserver;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

public final class HistoryDao extends AbstractDao<HistoryEntity, Long> {


    private final DaoSession daoSession;

    /**
     * The schema helper has a private constructor, so this is its single instance.
     */
    public static final HistoryDao.HistorySchema schema = new HistoryDao.HistorySchema();

    public HistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Typed wrapper that restricts registration to HistoryQuery observers of HistoryEntity.
     */
    public final void registerObserver(HistoryDao.HistoryQuery observer) {
        super.registerObserver(observer);
    }

    public final void unregisterObserver(HistoryDao.HistoryQuery observer) {
        super.unregisterObserver(observer);
    }

    @Override
    protected void bindValues(Statement stmt, HistoryEntity entity) {
        entity.beforeBindValues();
        // clearBindings resets every slot to NULL, and both null checks below rely on that;
        // without it, a reused statement would keep the previous entity's id or image.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        stmt.bindString(4, entity.getLogoUrl());

        // The image bytes are optional: a null array leaves slot 5 NULL, matching the nullable
        // logo BLOB column. Title, url and logoUrl have no such check.
        byte[] logoBytes = entity.getLogoBytes();
        if (logoBytes != null) {
            stmt.bindBlob(5, logoBytes);
        }
        stmt.bindLong(6, entity.getCreatedDate());
        stmt.bindLong(7, entity.getUpdateDate());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HistoryEntity entity) {
        entity.beforeBindValues();
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getUrl());
        stmt.bindString(4, entity.getLogoUrl());

        byte[] logoBytes = entity.getLogoBytes();
        if (logoBytes != null) {
            stmt.bindBlob(5, logoBytes);
        }
        stmt.bindLong(6, entity.getCreatedDate());
        stmt.bindLong(7, entity.getUpdateDate());
    }

    @Override
    protected void onAttach(HistoryEntity entity) {
        super.onAttach(entity);
        // Hands the session to the entity, which caches its HistoryDao so that entity-level
        // deletes work.
        entity.attach(daoSession);
    }

    @Override
    public Long readKeyAt(Cursor cursor, int offset) {
        // The conditional has type Long, so the null branch returns null and getLong is boxed. A
        // NULL key therefore gives null and keeps hasKey false.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HistoryEntity readRow(Cursor cursor, int offset) {
        // Column order must match the seven-argument constructor: id, title, url, logoUrl, image
        // bytes, created, updated. The image column is null-checked, so a stored NULL becomes a
        // null array. Status is not read and keeps its default of 1.
        HistoryEntity entity = new HistoryEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4),
                cursor.getLong(offset + 5),
                cursor.getLong(offset + 6)
        );
        return entity;
    }

    @Override
    protected void updateEntityFromCursor(Cursor cursor, HistoryEntity entity, int offset) {
        // Refreshes an existing entity with the same mapping as readRow; status is left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setUrl(cursor.getString(offset + 2));
        entity.setLogoUrl(cursor.getString(offset + 3));
        entity.setLogoBytes(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setCreatedDate(cursor.getLong(offset + 5));
        entity.setUpdateDate(cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(HistoryEntity entity, long rowId) {
        // Writes the generated row id back, so the entity has a key for later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getPrimaryKey(HistoryEntity entity) {
        return entity.getId();
    }

    @Override
    protected boolean hasKey(HistoryEntity entity) {
        return entity.getId() != null;
    }

    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }

    public final static class HistorySchema {

        private HistorySchema() {
        }

        public void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "history" (,
            // so the call can repeat without error.
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "\"history\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"title\" TEXT NOT NULL ," + // 1: title
                    "\"url\" TEXT NOT NULL ," + // 2: url
                    "\"logoUrl\" TEXT NOT NULL ," + // 3: logoUrl
                    "\"logo\" BLOB," + // 4: logoBytes
                    "\"created\" INTEGER NOT NULL DEFAULT 0 ," + // 5: createdDate
                    "\"date\" INTEGER NOT NULL DEFAULT 0 );"); // 6: updateDate
        }

        /**
         * Only createdDate and updateDate have a default, "0"; every other name, including the
         * image property, returns null.
         */
        public String getDefaultValue(Column property) {
            String v = null;
            switch (property.getName()) {
                case "createdDate":
                    v = "0";
                    break;

                case "updateDate":
                    v = "0";
                    break;
            }

            return v;
        }

        /**
         * True for title, url, logoUrl, createdDate and updateDate. False for id, the image
         * property and any other name.
         */
        public boolean isNonNullColumn(Column property) {
            boolean v = false;
            switch (property.getName()) {
                case "title":
                    v = true;
                    break;

                case "url":
                    v = true;
                    break;

                case "logoUrl":
                    v = true;
                    break;

                case "createdDate":
                    v = true;
                    break;

                case "updateDate":
                    v = true;
                    break;
            }

            return v;
        }
    }

    public abstract static class HistoryQuery extends QueryObserver<HistoryEntity>{

    }

    public final static class HistoryDaoProperties {

        /**
         * Single instance. The descriptors are static and shared, and their indexes 0 to 6 follow
         * the table's column order.
         */
        public static final HistoryDaoProperties properties = new HistoryDaoProperties();

        private static final Column idProperty = new Column(0, long.class, "id", true, "_id");
        private static final Column titleProperty = new Column(1, String.class, "title", false, "title");
        private static final Column urlProperty = new Column(2, String.class, "url", false, "url");
        private static final Column logoUrlProperty = new Column(3, String.class, "logoUrl", false, "logoUrl");
        private static final Column logoBytesProperty = new Column(4, byte[].class, "logoByte", false, "logo");
        private static final Column createdDateProperty = new Column(5, long.class, "createdDate", false, "created");
        private static final Column updateDateProperty = new Column(6, long.class, "updateDate", false, "date");

        private HistoryDaoProperties() {
        }

        public Column getTitleProperty() {
            return titleProperty;
        }

        public Column getUrlProperty() {
            return urlProperty;
        }

        public Column getLogoBytesProperty() {
            return logoBytesProperty;
        }

        public Column getUpdateDateProperty() {
            return updateDateProperty;
        }

        /**
         * Returns a fresh array on each call, in the same order as the table's columns.
         */
        public Column[] getAllProperties() {
            return new Column[]{
                    idProperty,
                    titleProperty,
                    urlProperty,
                    logoUrlProperty,
                    logoBytesProperty,
                    createdDateProperty,
                    updateDateProperty
            };
        }
    }
}
