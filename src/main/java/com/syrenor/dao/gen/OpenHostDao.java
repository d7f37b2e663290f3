/*
 * Maps HostEntity objects to rows of the open_host table, which has an autoincrement _id key and a
 * nullable host text column. The two bindValues overloads write an entity into an insert or update
 * statement. The cursor readers rebuild or refresh entities from a query row. updateKeyAfterInsert
 * copies the generated key back so later updates target the same row. Properties lists the two
 * columns in the same order as the statement indexes and cursor offsets, and TableHelper creates
 * the table.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;
import com.sysatro.dao.config.DaoConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * DAO for table "open_host".
*/
public final class OpenHostDao extends AbstractDao<HostEntity, Long> {

    public static final TableHelper Companion = new TableHelper(null);

    public static final class Properties {
        public static final Properties INSTANCE = new Properties();

        private static final Column ID = new Column(0, Long.TYPE, "id", true, "_id");
        private static final Column HOST = new Column(1, String.class, "host", false, "host");

        private Properties() {
        }

        public final Column[] getAllProperties() {
            return new Column[] {ID, HOST};
        }
    }

    private final DaoSession daoSession;

    public OpenHostDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    protected void bindValues(Statement stmt, HostEntity entity) {
        entity.beforeBindValues();
        // Clearing first means a null id or host leaves its slot NULL instead of holding a value
        // from a previous entity, and a NULL _id lets SQLite assign the next autoincrement key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(2, host);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HostEntity entity) {
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String host = entity.getHost();
        if (host != null) {
            stmt.bindString(2, host);
        }
    }

    @Override
    protected void onAttach(HostEntity entity) {
        super.onAttach(entity);
        entity.attach(daoSession);
    }

    @Override
    public Long readKeyAt(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so _id is read at
        // offset and host at offset + 1, and a NULL key yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public HostEntity readRow(Cursor cursor, int offset) {
        HostEntity entity = new HostEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // host
        );
        return entity;
    }

    @Override
    protected void updateEntityFromCursor(Cursor cursor, HostEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHost(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(HostEntity entity, long key) {
        // key is the rowid SQLite returned for the insert; storing it makes hasKey true for this
        // entity afterwards.
        entity.setId(key);
        return key;
    }

    @Override
    public Long getPrimaryKey(HostEntity entity) {
        return entity.getId();
    }

    @Override
    protected boolean hasKey(HostEntity entity) {
        return entity.getId() != null;
    }

    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }

    public static final class TableHelper {
        private TableHelper() {
        }

        public TableHelper(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns null for every column, and hasDefaultValue returns false for every column, so no
         * column here has a default.
         */
        public final String getDefaultValue(Column property) {
            property.getName();
            return null;
        }

        public final boolean hasDefaultValue(Column property) {
            property.getName();
            return false;
        }

        /** Creates the "open_host" table. */
        public final void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running
            // it on an existing table does nothing instead of failing.
            db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "")
                    + "\"open_host\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"host\" TEXT);");
        }
    }

}
