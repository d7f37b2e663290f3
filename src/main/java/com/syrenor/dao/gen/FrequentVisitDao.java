/*
 * Maps GridSiteItem objects to and from rows of the frequent_visit SQLite table for the
 * AbstractDao base class. On write, the two bindValues overloads fill a prepared statement's slots
 * 1 to 12, running the color, operation and time values through the three converter fields. On
 * read, readRow and updateEntityFromCursor take the same fields back from a cursor at offset+0 to
 * offset+11 and convert them the other way. Inserts leave the key unbound when the id is null, and
 * updateKeyAfterInsert then copies the new row id back. The nested schema object creates the table
 * and answers default and NOT NULL questions by property name, and the properties object lists the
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

/**
 * Keyed by a nullable Long id: null means the entity is not yet stored, as hasKey and both bind
 * methods test.
 */
public final class FrequentVisitDao extends AbstractDao<GridSiteItem, Long> {


    /**
     * Session handed to each entity this DAO attaches, so the entity can reach DAOs itself.
     */
    private final DaoSession   daoSession;
    /**
     * Converters belong to this DAO instance and serve both the bind and the read paths, so
     * changing one conversion affects both directions.
     */
    private final LogoColorConverter colorConverter = new LogoColorConverter();
    private final EntityPropertyMapper operationConverter = new EntityPropertyMapper();
    private final TimeProvider timeConverter = new TimeProvider();

    public FrequentVisitDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Narrows the base registration to FrequentVisitQuery observers, so only observers typed for
     * GridSiteItem can be added or removed here.
     */
    public final void registerObserver(FrequentVisitDao.FrequentVisitQuery observer) {
        super.registerObserver(observer);
    }

    public final void unregisterObserver(FrequentVisitDao.FrequentVisitQuery observer) {
        super.unregisterObserver(observer);
    }

    @Override
    protected void bindValues(Statement stmt, GridSiteItem entity) {
        // The entity hook runs before any value is read. clearBindings then drops the previous
        // entity's values from the reused statement; without it, a stale id could remain in slot 1
        // when this entity has none.
        entity.beforeBindValues();
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 NULL after clearBindings, and SQLite turns NULL in an INTEGER
        // PRIMARY KEY AUTOINCREMENT column into a freshly generated row id.
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getLogoUrl());
        // Slot indexes are the cursor column index plus one. The boxed Integer from toInteger is
        // unboxed and widened to long, so a color of 0xFF336699 is bound as the signed value
        // -13408615.
        stmt.bindLong(4, colorConverter.toInteger(entity.getBgColor()));
        stmt.bindString(5, entity.getUrl());
        stmt.bindLong(6, entity.getBeginTime());
        stmt.bindLong(7, entity.getEndTime());
        stmt.bindLong(8, entity.getPosition());
        // The operation is stored as the integer from getIdOf and read back through fromId, so the
        // two mappings must agree for a value to round-trip.
        stmt.bindLong(9, operationConverter.getIdOf(entity.getOperation()));
        stmt.bindLong(10, timeConverter.asLong(entity.getTimestamp()));
        stmt.bindLong(11, entity.getSpanX());
        stmt.bindLong(12, entity.getSpanY());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GridSiteItem entity) {
        entity.beforeBindValues();

        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getLogoUrl());
        stmt.bindLong(4, colorConverter.toInteger(entity.getBgColor()));
        stmt.bindString(5, entity.getUrl());
        stmt.bindLong(6, entity.getBeginTime());
        stmt.bindLong(7, entity.getEndTime());
        stmt.bindLong(8, entity.getPosition());
        stmt.bindLong(9, operationConverter.getIdOf(entity.getOperation()));
        stmt.bindLong(10, timeConverter.asLong(entity.getTimestamp()));
        stmt.bindLong(11, entity.getSpanX());
        stmt.bindLong(12, entity.getSpanY());
    }

    @Override
    protected void onAttach(GridSiteItem entity) {
        super.onAttach(entity);
        // Runs after the base attach step and gives the entity the session, so the entity can
        // reach its DAOs.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKeyAt(Cursor cursor, int offset) {
        // The key sits at offset+0, the first of this entity's columns in the cursor. A NULL
        // column yields null rather than 0, which keeps hasKey false.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public GridSiteItem readRow(Cursor cursor, int offset) {
        // Builds a new entity from twelve consecutive columns starting at offset, and only the id
        // column is null-checked. A stored color of 0 comes back as a random color from
        // resolveColor, so repeated reads of such a row can give different colors.
        return new GridSiteItem(
                cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                colorConverter.resolveColor(cursor.getInt(offset + 3)),
                cursor.getString(offset + 4),
                cursor.getLong(offset + 5),
                cursor.getLong(offset + 6),
                cursor.getInt(offset + 7),
                operationConverter.fromId(cursor.getInt(offset + 8)),
                timeConverter.nowIfZero(cursor.getLong(offset + 9)),
                cursor.getInt(offset + 10),
                cursor.getInt(offset + 11)
        );
    }

    @Override
    protected void updateEntityFromCursor(Cursor cursor, GridSiteItem entity, int offset) {
        // Uses the same column mapping as readRow but writes into an existing entity, so the
        // converters run again and a zero color is randomised again.
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setLogoUrl(cursor.getString(offset + 2));
        entity.setBgColor(colorConverter.resolveColor(cursor.getInt(offset + 3)));
        entity.setUrl(cursor.getString(offset + 4));
        entity.setBeginTime(cursor.getLong(offset + 5));
        entity.setEndTime(cursor.getLong(offset + 6));
        entity.setPosition(cursor.getInt(offset + 7));
        entity.setOperation(operationConverter.fromId(cursor.getInt(offset + 8)));
        entity.setTimestamp(timeConverter.nowIfZero(cursor.getLong(offset + 9)));
        entity.setSpanX(cursor.getInt(offset + 10));
        entity.setSpanY(cursor.getInt(offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(GridSiteItem entity, long rowId) {
        // Copies the generated row id into the entity, so hasKey is true afterwards and later
        // updates target that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getPrimaryKey(GridSiteItem entity) {
        return entity.getId();
    }

    @Override
    protected boolean hasKey(GridSiteItem entity) {
        return entity.getId() != null;
    }

    /**
     * @see AbstractDao#shouldSetKeyOnInsert()
     */
    @Override
    public boolean shouldSetKeyOnInsert() {
        // Returns true unconditionally; updateKeyAfterInsert above is the method that writes the
        // key into the entity.
        return true;
    }


    /**
     * The private constructor limits instances to the static schema field at the end of the class.
     */
    public final static class FrequentVisitSchema {

        private FrequentVisitSchema() {
        }

        public void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS
            // "frequent_visit" (, so repeated calls succeed. With false, a second call fails
            // because the table already exists.
            String constraint = ifNotExists ? "IF NOT EXISTS " : "";
            db.execSQL("CREATE TABLE " + constraint + "\"frequent_visit\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"title\" TEXT NOT NULL ," + // 1: title
                    "\"logo\" TEXT NOT NULL ," + // 2: logoUrl
                    "\"defLogoColor\" INTEGER NOT NULL DEFAULT 0 ," + // 3: defaultLogoColor
                    "\"url\" TEXT NOT NULL ," + // 4: url
                    "\"created\" INTEGER NOT NULL DEFAULT 0 ," + // 5: createdDate
                    "\"updDate\" INTEGER NOT NULL DEFAULT 0 ," + // 6: updateDate
                    "\"pos\" INTEGER NOT NULL DEFAULT 0 ," + // 7: position
                    "\"operation\" INTEGER NOT NULL DEFAULT 0 ," + // 8: operation
                    "\"isSq\" INTEGER NOT NULL DEFAULT 0 ," + // 9: isSq
                    "\"is_hot\" INTEGER NOT NULL DEFAULT 0 ," + // 10: is_hot
                    "\"randomId\" INTEGER NOT NULL DEFAULT 0 );"); // 11: randomId
        }

        /**
         * Looks up the SQL default by property name: each listed name returns "0", and any other
         * name, such as "title" or "id", returns null. A null name makes the String switch throw
         * NullPointerException.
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

                case "position":
                    v = "0";
                    break;

                case "operation":
                    v = "0";
                    break;

                case "defaultLogoColor":
                    v = "0";
                    break;

                case "randomId":
                    v = "0";
                    break;

                case "isSq":
                    v = "0";
                    break;

                case "is_hot":
                    v = "0";
                    break;
            }

            return v;
        }

        /**
         * Returns true for the eleven listed names and false for any other name, including "id".
         */
        public boolean isNonNullColumn(Column property) {
            boolean v = false;
            switch (property.getName()) {
                case "title":
                    v = true;
                    break;

                case "logoUrl":
                    v = true;
                    break;

                case "url":
                    v = true;
                    break;

                case "createdDate":
                    v = true;
                    break;

                case "updateDate":
                    v = true;
                    break;

                case "position":
                    v = true;
                    break;

                case "operation":
                    v = true;
                    break;

                case "defaultLogoColor":
                    v = true;
                    break;

                case "randomId":
                    v = true;
                    break;

                case "isSq":
                    v = true;
                    break;

                case "is_hot":
                    v = true;
                    break;
            }

            return v;
        }
    }


    /**
     * Empty abstract subtype that fixes the observed entity type to GridSiteItem for the typed
     * register and unregister methods.
     */
    public abstract static class FrequentVisitQuery extends QueryObserver<GridSiteItem> {

    }

    public final static class FrequentVisitProperties {
        /**
         * Single shared instance. The Column descriptors are static, so every caller sees the same
         * objects.
         */
        public static final FrequentVisitProperties properties = new FrequentVisitProperties();

        /**
         * The first constructor arguments, 0 to 11, give each descriptor's position, the same
         * order that getAllProperties returns.
         */
        private static final Column idProperty = new Column(0, long.class, "id", true, "_id");
        private static final Column titleProperty = new Column(1, String.class, "title", false, "title");
        private static final Column logoUrlProperty = new Column(2, String.class, "logoUrl", false, "logo");
        private static final Column defaultLogoColorProperty = new Column(3, int.class, "defaultLogoColor", false, "defLogoColor");
        private static final Column urlProperty = new Column(4, String.class, "url", false, "url");
        private static final Column createdDateProperty = new Column(5, long.class, "createdDate", false, "created");
        private static final Column updateDateProperty = new Column(6, long.class, "updateDate", false, "updDate");
        private static final Column positionProperty = new Column(7, int.class, "position", false, "pos");
        private static final Column operationProperty = new Column(8, int.class, "operation", false, "operation");
        private static final Column randomIdProperty = new Column(9, long.class, "randomId", false, "randomId");
        private static final Column isSqProperty = new Column(10, int.class, "isSq", false, "isSq");
        private static final Column isHotProperty = new Column(11, int.class, "is_hot", false, "is_hot");

        private FrequentVisitProperties() {
        }

        public Column getIdProperty() {
            return idProperty;
        }

        public Column getUrlProperty() {
            return urlProperty;
        }

        public Column getCreatedDateProperty() {
            return createdDateProperty;
        }

        public Column getPositionProperty() {
            return positionProperty;
        }

        public Column getOperationProperty() {
            return operationProperty;
        }

        public Column getIsHotProperty() {
            return isHotProperty;
        }

        /**
         * Builds a new array on each call, so a caller may reorder or change it without affecting
         * other callers; the Column entries inside are shared.
         */
        public Column[] getAllProperties() {
            return new Column[]{
                    idProperty,
                    titleProperty,
                    logoUrlProperty,
                    defaultLogoColorProperty,
                    urlProperty,
                    createdDateProperty,
                    updateDateProperty,
                    positionProperty,
                    operationProperty,
                    randomIdProperty,
                    isSqProperty,
                    isHotProperty
            };
        }
    }

    /**
     * The only schema helper instance, since its constructor is private.
     */
    public static final FrequentVisitSchema schema = new FrequentVisitSchema();

}
