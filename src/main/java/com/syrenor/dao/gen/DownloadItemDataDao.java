/*
 * Maps DownloadItemData entities to rows of the download_data SQLite table and back, on top of the
 * AbstractDao base class. Writes go through the two bindValues overloads, which fill 1-based
 * statement parameters in the same order as the 0-based Column ordinals in Properties. Reads go
 * through readKeyAt, readRow and updateEntityFromCursor, which read cursor column offset plus that
 * ordinal and replace NULL with a fixed per-field fallback. Two converter fields turn the status
 * and afterEffects enums into integer codes and back. TableHelper supplies the CREATE TABLE
 * statement and per-column default literals, and the observer methods pass listeners to the base
 * class's registration.
 */
package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.DaoManager;
import com.sysatro.dao.DaoObserver;
import com.sysatro.dao.QueryObserver;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;
import com.sysatro.observe.FlowObserver;

/**
 * Keyed by the nullable Long id; a null id marks an entity that has no key yet, as hasKey reports.
 */
public final class DownloadItemDataDao
        extends AbstractDao<DownloadItemData, Long> {
    /**
     * Shared by all instances; TableHelper's constructor is private, so this is the only
     * TableHelper the shown code creates.
     */
    public static final TableHelper helper = new TableHelper();
    /**
     * Encodes DownloadStatus to an integer code with idOf when binding and decodes it with
     * fromCode when reading a non-NULL column; one instance serves every row.
     */
    private final DownloadItemKeyConverter statusConverter = new DownloadItemKeyConverter();
    /**
     * Does the same for AfterEffects as statusConverter does for status: idOf on write, fromCode
     * on read.
     */
    private final DownloadItemTypeConverter afterEffectsConverter = new DownloadItemTypeConverter();
    /**
     * Kept so onAttach can give each attached entity the same session that was also passed to the
     * base class as its DaoManager.
     */
    private final DownloadDaoSession daoSession;

    /**
     * The cast through Object skips the compile-time type check, but the runtime cast to
     * FlowObserver still runs and throws ClassCastException if the observer is not one.
     */
    public final void addKeyObserver(KeyObserver keyObserver) {
        super.registerObserver((FlowObserver) ((Object) keyObserver));
    }

    /**
     * Uses the same cast as addKeyObserver; removeEntityObserver must pass the same object to undo
     * this registration.
     */
    public final void addEntityObserver(EntityObserver entityObserver) {
        super.registerObserver((FlowObserver) ((Object) entityObserver));
    }

    public final void removeEntityObserver(EntityObserver entityObserver) {
        super.unregisterObserver((FlowObserver) ((Object) entityObserver));
    }

    /**
     * The explicit cast to DaoManager is checked at runtime, so a session that is not a DaoManager
     * fails here with ClassCastException.
     */
    public DownloadItemDataDao(DaoConfig daoConfig, DownloadDaoSession daoSession) {
        super(daoConfig, (DaoManager) daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Fills a prepared statement from the entity. beforeBindValues runs before any getter is read,
     * so whatever it changes is what gets stored. clearBindings then resets every parameter, so a
     * nullable field that is skipped stays NULL instead of keeping the previous entity's value.
     * Parameter n carries the field with ordinal n-1; for example averageSpeed, ordinal 40, goes
     * to parameter 41.
     */
    protected void bindValues(Statement stmt, DownloadItemData entity) {
        entity.beforeBindValues();
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL; for an INTEGER PRIMARY KEY AUTOINCREMENT column
        // SQLite then assigns a new rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String header = entity.getHeader();
        if (header != null) {
            stmt.bindString(2, header);
        }
        String method = entity.getMethod();
        if (method != null) {
            stmt.bindString(3, method);
        }
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
        // Primitive getters are bound with no condition, so these columns always receive a value
        // on write.
        stmt.bindLong(5, entity.getTotalBytes());
        stmt.bindLong(6, entity.getCurrentBytes());
        // Stored as the converter's integer code; readRow and updateEntityFromCursor turn that
        // code back into the enum with fromCode.
        stmt.bindLong(7, this.statusConverter.idOf(entity.getStatus()).intValue());
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(8, title);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(9, url);
        }
        String postBody = entity.getPostBody();
        if (postBody != null) {
            stmt.bindString(10, postBody);
        }
        String parentFolder = entity.getParentFolder();
        if (parentFolder != null) {
            stmt.bindString(11, parentFolder);
        }
        stmt.bindLong(12, entity.getLastmod());
        stmt.bindLong(13, entity.getDuration());
        // Bound with no null check, so getCaller must return non-null; the same holds for
        // videoCodec, srcUrl, srcId, source, resolution and srcUrlTitle.
        stmt.bindString(14, entity.getCaller());
        // Booleans are written as 1 or 0; the readers treat any nonzero stored value as true.
        stmt.bindLong(15, entity.getSupportReDownload() ? 1L : 0L);
        stmt.bindLong(16, entity.isM3u8() ? 1L : 0L);
        String m3u8Folder = entity.getM3u8Folder();
        if (m3u8Folder != null) {
            stmt.bindString(17, m3u8Folder);
        }
        stmt.bindLong(18, entity.getProgress());
        stmt.bindString(19, entity.getVideoCodec());
        stmt.bindString(20, entity.getSrcUrl());
        stmt.bindString(21, entity.getSrcId());
        // The converter's code is unboxed to int and widened to long for bindLong.
        stmt.bindLong(22, this.afterEffectsConverter.idOf(entity.getAfterEffects()).intValue());
        stmt.bindLong(23, entity.getAccessFlag());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(24, cover);
        }
        stmt.bindLong(25, entity.getAddPlaylistTime());
        stmt.bindLong(26, entity.getAddPrivateTime());
        stmt.bindLong(27, entity.getSourceFlag());
        stmt.bindLong(28, entity.getLastResumeTime());
        stmt.bindLong(29, entity.getLastDownloadTime());
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(30, md5);
        }
        stmt.bindString(31, entity.getSource());
        stmt.bindString(32, entity.getResolution());
        stmt.bindLong(33, entity.getStartDownloadTime());
        stmt.bindLong(34, entity.isGroupTask() ? 1L : 0L);
        stmt.bindLong(35, entity.getGroupType());
        // groupStatus takes parameter 37 and groupId 36, matching their ordinals 36 and 35; the
        // order of the calls has no effect because each call names its index.
        stmt.bindLong(37, entity.getGroupStatus());
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(36, groupId);
        }
        String audioPath = entity.getAudioPath();
        if (audioPath != null) {
            stmt.bindString(38, audioPath);
        }
        stmt.bindLong(39, entity.getOkTaskId());
        stmt.bindString(40, entity.getSrcUrlTitle());
        stmt.bindLong(41, entity.getAverageSpeed());
    }

    /**
     * Same mapping as the Statement overload, for the platform SQLiteStatement; both overloads
     * must bind the same indices or the two write paths would store different columns.
     */
    protected void bindValues(SQLiteStatement stmt, DownloadItemData entity) {
        entity.beforeBindValues();
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String header = entity.getHeader();
        if (header != null) {
            stmt.bindString(2, header);
        }
        String method = entity.getMethod();
        if (method != null) {
            stmt.bindString(3, method);
        }
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
        stmt.bindLong(5, entity.getTotalBytes());
        stmt.bindLong(6, entity.getCurrentBytes());
        stmt.bindLong(7, this.statusConverter.idOf(entity.getStatus()).intValue());
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(8, title);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(9, url);
        }
        String postBody = entity.getPostBody();
        if (postBody != null) {
            stmt.bindString(10, postBody);
        }
        String parentFolder = entity.getParentFolder();
        if (parentFolder != null) {
            stmt.bindString(11, parentFolder);
        }
        stmt.bindLong(12, entity.getLastmod());
        stmt.bindLong(13, entity.getDuration());
        // SQLiteStatement.bindString throws IllegalArgumentException for a null value, so a null
        // caller here makes the whole bind fail.
        stmt.bindString(14, entity.getCaller());
        stmt.bindLong(15, entity.getSupportReDownload() ? 1L : 0L);
        stmt.bindLong(16, entity.isM3u8() ? 1L : 0L);
        String m3u8Folder = entity.getM3u8Folder();
        if (m3u8Folder != null) {
            stmt.bindString(17, m3u8Folder);
        }
        stmt.bindLong(18, entity.getProgress());
        stmt.bindString(19, entity.getVideoCodec());
        stmt.bindString(20, entity.getSrcUrl());
        stmt.bindString(21, entity.getSrcId());
        stmt.bindLong(22, this.afterEffectsConverter.idOf(entity.getAfterEffects()).intValue());
        stmt.bindLong(23, entity.getAccessFlag());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(24, cover);
        }
        stmt.bindLong(25, entity.getAddPlaylistTime());
        stmt.bindLong(26, entity.getAddPrivateTime());
        stmt.bindLong(27, entity.getSourceFlag());
        stmt.bindLong(28, entity.getLastResumeTime());
        stmt.bindLong(29, entity.getLastDownloadTime());
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(30, md5);
        }
        stmt.bindString(31, entity.getSource());
        stmt.bindString(32, entity.getResolution());
        stmt.bindLong(33, entity.getStartDownloadTime());
        stmt.bindLong(34, entity.isGroupTask() ? 1L : 0L);
        stmt.bindLong(35, entity.getGroupType());
        stmt.bindLong(37, entity.getGroupStatus());
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(36, groupId);
        }
        String audioPath = entity.getAudioPath();
        if (audioPath != null) {
            stmt.bindString(38, audioPath);
        }
        stmt.bindLong(39, entity.getOkTaskId());
        stmt.bindString(40, entity.getSrcUrlTitle());
        stmt.bindLong(41, entity.getAverageSpeed());
    }

    /**
     * Runs the base attach first, then gives the entity the session this DAO was built with.
     */
    protected void onAttach(DownloadItemData entity) {
        super.onAttach(entity);
        entity.__setDaoSession(this.daoSession);
    }

    /**
     * Reads only the key column at the offset; NULL yields a null key, which keeps a missing id
     * distinct from a stored id of 0.
     */
    public Long readKeyAt(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    /**
     * Builds a new entity from the 41 columns starting at offset: column offset+k holds the field
     * with ordinal k, so with offset 3 the id comes from column 3 and averageSpeed from column 43.
     * Every NULL gets a fixed fallback instead of failing, so numeric fields read 0 unless noted
     * and many strings read "" rather than null.
     */
    public DownloadItemData readRow(Cursor cursor, int offset) {
        Long id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        String header = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String method = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String mimeType = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        // A NULL and a stored 0 read the same, so the entity cannot tell whether totalBytes was
        // ever written.
        long totalBytes = cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4);
        long currentBytes = cursor.isNull(offset + 5) ? 0L : cursor.getLong(offset + 5);
        // A NULL status decodes code 1 through a fresh converter, the same code as the column's
        // DEFAULT 1; a stored code goes through the shared statusConverter.
        DownloadItemData.DownloadStatus status = cursor.isNull(offset + 6)
                ? new DownloadItemKeyConverter().fromCode(1)
                : this.statusConverter.fromCode(cursor.getInt(offset + 6));
        String title = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        String url = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        String postBody = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        String parentFolder = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        long lastmod = cursor.isNull(offset + 11) ? 0L : cursor.getLong(offset + 11);
        int duration = cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12);
        // A NULL caller becomes "webpage", the same text as the column default in createTable.
        String caller = cursor.isNull(offset + 13) ? "webpage" : cursor.getString(offset + 13);
        // NULL reads as true here because of the short-circuit ||, while isM3u8 on the next line
        // reads NULL as false because of &&; a stored 2 reads as true in both.
        boolean supportReDownload = cursor.isNull(offset + 14) || cursor.getShort(offset + 14) != 0;
        boolean isM3u8 = !cursor.isNull(offset + 15) && cursor.getShort(offset + 15) != 0;
        String m3u8Folder = cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16);
        int progress = cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17);
        // These later text columns read NULL as "", whereas header, method, mimeType, title, url,
        // postBody, parentFolder, m3u8Folder and cover keep null.
        String videoCodec = cursor.isNull(offset + 18) ? "" : cursor.getString(offset + 18);
        String srcUrl = cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19);
        String srcId = cursor.isNull(offset + 20) ? "" : cursor.getString(offset + 20);
        // A NULL afterEffects decodes code 0 through a fresh converter, matching the column's
        // DEFAULT 0.
        DownloadItemData.AfterEffects afterEffects = cursor.isNull(offset + 21)
                ? new DownloadItemTypeConverter().fromCode(0)
                : this.afterEffectsConverter.fromCode(cursor.getInt(offset + 21));
        // accessFlag falls back to 1, the same value as its column default.
        long accessFlag = cursor.isNull(offset + 22) ? 1L : cursor.getLong(offset + 22);
        String cover = cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23);
        long addPlaylistTime = cursor.isNull(offset + 24) ? 0L : cursor.getLong(offset + 24);
        long addPrivateTime = cursor.isNull(offset + 25) ? 0L : cursor.getLong(offset + 25);
        int sourceFlag = cursor.isNull(offset + 26) ? 0 : cursor.getInt(offset + 26);
        long lastResumeTime = cursor.isNull(offset + 27) ? 0L : cursor.getLong(offset + 27);
        long lastDownloadTime = cursor.isNull(offset + 28) ? 0L : cursor.getLong(offset + 28);
        String md5 = cursor.isNull(offset + 29) ? "" : cursor.getString(offset + 29);
        String source = cursor.isNull(offset + 30) ? "" : cursor.getString(offset + 30);
        String resolution = cursor.isNull(offset + 31) ? "" : cursor.getString(offset + 31);
        long startDownloadTime = cursor.isNull(offset + 32) ? 0L : cursor.getLong(offset + 32);
        // isGroupTask reads NULL as false, the same rule as isM3u8.
        boolean isGroupTask = !cursor.isNull(offset + 33) && cursor.getShort(offset + 33) != 0;
        int groupType = cursor.isNull(offset + 34) ? 0 : cursor.getInt(offset + 34);
        String groupId = cursor.isNull(offset + 35) ? "" : cursor.getString(offset + 35);
        int groupStatus = cursor.isNull(offset + 36) ? 0 : cursor.getInt(offset + 36);
        String audioPath = cursor.isNull(offset + 37) ? "" : cursor.getString(offset + 37);
        int okTaskId = cursor.isNull(offset + 38) ? 0 : cursor.getInt(offset + 38);
        String srcUrlTitle = cursor.isNull(offset + 39) ? "" : cursor.getString(offset + 39);
        long averageSpeed = cursor.isNull(offset + 40) ? 0L : cursor.getLong(offset + 40);
        // The constructor takes the 41 values in ordinal order; adding a column needs a parameter
        // here, a bind in both bindValues overloads and a read in updateEntityFromCursor at the
        // same position.
        return new DownloadItemData(id, header, method, mimeType, totalBytes, currentBytes, status, title, url,
                postBody, parentFolder, lastmod, duration, caller, supportReDownload, isM3u8, m3u8Folder, progress,
                videoCodec, srcUrl, srcId, afterEffects, accessFlag, cover, addPlaylistTime, addPrivateTime,
                sourceFlag, lastResumeTime, lastDownloadTime, md5, source, resolution, startDownloadTime, isGroupTask,
                groupType, groupId, groupStatus, audioPath, okTaskId, srcUrlTitle, averageSpeed);
    }

    /**
     * Refreshes an existing entity in place using the same column positions and NULL fallbacks as
     * readRow; the two are separate code paths for the same row, so a change to one must be made
     * in the other.
     */
    protected void updateEntityFromCursor(Cursor cursor, DownloadItemData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setHeader(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMethod(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTotalBytes(cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4));
        entity.setCurrentBytes(cursor.isNull(offset + 5) ? 0L : cursor.getLong(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6)
                ? new DownloadItemKeyConverter().fromCode(1)
                : this.statusConverter.fromCode(cursor.getInt(offset + 6)));
        entity.setTitle(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPostBody(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setParentFolder(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastmod(cursor.isNull(offset + 11) ? 0L : cursor.getLong(offset + 11));
        entity.setDuration(cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12));
        entity.setCaller(cursor.isNull(offset + 13) ? "webpage" : cursor.getString(offset + 13));
        entity.setSupportReDownload(cursor.isNull(offset + 14) || cursor.getShort(offset + 14) != 0);
        entity.setM3u8(!cursor.isNull(offset + 15) && cursor.getShort(offset + 15) != 0);
        entity.setM3u8Folder(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setProgress(cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17));
        entity.setVideoCodec(cursor.isNull(offset + 18) ? "" : cursor.getString(offset + 18));
        entity.setSrcUrl(cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19));
        entity.setSrcId(cursor.isNull(offset + 20) ? "" : cursor.getString(offset + 20));
        entity.setAfterEffects(cursor.isNull(offset + 21)
                ? new DownloadItemTypeConverter().fromCode(0)
                : this.afterEffectsConverter.fromCode(cursor.getInt(offset + 21)));
        entity.setAccessFlag(cursor.isNull(offset + 22) ? 1L : cursor.getLong(offset + 22));
        entity.setCover(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setAddPlaylistTime(cursor.isNull(offset + 24) ? 0L : cursor.getLong(offset + 24));
        entity.setAddPrivateTime(cursor.isNull(offset + 25) ? 0L : cursor.getLong(offset + 25));
        entity.setSourceFlag(cursor.isNull(offset + 26) ? 0 : cursor.getInt(offset + 26));
        entity.setLastResumeTime(cursor.isNull(offset + 27) ? 0L : cursor.getLong(offset + 27));
        entity.setLastDownloadTime(cursor.isNull(offset + 28) ? 0L : cursor.getLong(offset + 28));
        entity.setMd5(cursor.isNull(offset + 29) ? "" : cursor.getString(offset + 29));
        entity.setSource(cursor.isNull(offset + 30) ? "" : cursor.getString(offset + 30));
        entity.setResolution(cursor.isNull(offset + 31) ? "" : cursor.getString(offset + 31));
        entity.setStartDownloadTime(cursor.isNull(offset + 32) ? 0L : cursor.getLong(offset + 32));
        entity.setGroupTask(!cursor.isNull(offset + 33) && cursor.getShort(offset + 33) != 0);
        entity.setGroupType(cursor.isNull(offset + 34) ? 0 : cursor.getInt(offset + 34));
        // groupStatus is set before groupId here, but each setter reads its own column, so the
        // order has no effect.
        entity.setGroupStatus(cursor.isNull(offset + 36) ? 0 : cursor.getInt(offset + 36));
        entity.setGroupId(cursor.isNull(offset + 35) ? "" : cursor.getString(offset + 35));
        entity.setAudioPath(cursor.isNull(offset + 37) ? "" : cursor.getString(offset + 37));
        entity.setOkTaskId(cursor.isNull(offset + 38) ? 0 : cursor.getInt(offset + 38));
        entity.setSrcUrlTitle(cursor.isNull(offset + 39) ? "" : cursor.getString(offset + 39));
        entity.setAverageSpeed(cursor.isNull(offset + 40) ? 0L : cursor.getLong(offset + 40));
    }

    /**
     * Copies the rowid produced by the insert into the entity and returns it boxed; a key of 17
     * makes getId() return 17 afterwards.
     */
    protected Long updateKeyAfterInsert(DownloadItemData entity, long key) {
        entity.setId(key);
        return key;
    }

    /**
     * Returns null for an entity whose id was never set.
     */
    public Long getPrimaryKey(DownloadItemData entity) {
        return entity.getId();
    }

    /**
     * True once an id is present, whether set by the caller, by updateKeyAfterInsert or by reading
     * a row.
     */
    protected boolean hasKey(DownloadItemData entity) {
        return entity.getId() != null;
    }

    /**
     * Answers true for every entity of this table, with no check on the entity.
     */
    @Override
    public boolean shouldSetKeyOnInsert() {
        return true;
    }

    /** Column metadata; the ordinal of each column matches its position in the bound statements. */
    public static final class Properties {
        /**
         * The single instance, since the constructor is private.
         */
        public static final Properties instance = new Properties();
        /**
         * The arguments are ordinal, Java type, property name, a flag set only for id, and the SQL
         * column name as written in createTable; the key's column is _id.
         */
        private static final Column idProperty = new Column(0, Long.TYPE, "id", true, "_id");
        /**
         * The property name and the column name differ here, as they do for url (uri), isM3u8
         * (m3u8) and m3u8Folder (hideFileFolder); SQL text must use the column name.
         */
        private static final Column headerProperty = new Column(1, String.class, "header", false, "headerMapFields");
        private static final Column methodProperty = new Column(2, String.class, "method", false, "method");
        private static final Column mimeTypeProperty = new Column(3, String.class, "mimeType", false, "mimeType");
        private static final Column totalBytesProperty = new Column(4, Long.TYPE, "totalBytes", false, "totalBytes");
        private static final Column currentBytesProperty = new Column(5, Long.TYPE, "currentBytes", false, "currentBytes");
        private static final Column statusProperty = new Column(6, Integer.TYPE, "status", false, "status");
        private static final Column titleProperty = new Column(7, String.class, "title", false, "title");
        private static final Column urlProperty = new Column(8, String.class, "url", false, "uri");
        private static final Column postBodyProperty = new Column(9, String.class, "postBody", false, "postBody");
        private static final Column parentFolderProperty = new Column(10, String.class, "parentFolder", false, "parentFolder");
        private static final Column lastmodProperty = new Column(11, Long.TYPE, "lastmod", false, "lastmod");
        private static final Column durationProperty = new Column(12, Integer.TYPE, "duration", false, "duration");
        private static final Column callerProperty = new Column(13, String.class, "caller", false, "caller");
        private static final Column supportReDownloadProperty = new Column(14, Boolean.TYPE, "supportReDownload", false, "supportReDownload");
        private static final Column isM3u8Property = new Column(15, Boolean.TYPE, "isM3u8", false, "m3u8");
        private static final Column m3u8FolderProperty = new Column(16, String.class, "m3u8Folder", false, "hideFileFolder");
        private static final Column progressProperty = new Column(17, Integer.TYPE, "progress", false, "progress");
        private static final Column videoCodecProperty = new Column(18, String.class, "videoCodec", false, "videoCodec");
        private static final Column srcUrlProperty = new Column(19, String.class, "srcUrl", false, "srcUrl");
        private static final Column srcIdProperty = new Column(20, String.class, "srcId", false, "srcId");
        private static final Column afterEffectsProperty = new Column(21, Integer.TYPE, "afterEffects", false, "afterEffects");
        private static final Column accessFlagProperty = new Column(22, Integer.TYPE, "accessFlag", false, "accessFlag");
        private static final Column coverProperty = new Column(23, String.class, "cover", false, "cover");
        private static final Column addPlaylistTimeProperty = new Column(24, Long.TYPE, "addPlaylistTime", false, "addPlaylistTime");
        private static final Column addPrivateTimeProperty = new Column(25, Long.TYPE, "addPrivateTime", false, "addPrivateTime");
        private static final Column sourceFlagProperty = new Column(26, Integer.TYPE, "sourceFlag", false, "sourceFlag");
        private static final Column lastResumeTimeProperty = new Column(27, Long.TYPE, "lastResumeTime", false, "lastResumeTime");
        private static final Column lastDownloadTimeProperty = new Column(28, Long.TYPE, "lastDownloadTime", false, "lastDownloadTime");
        private static final Column md5Property = new Column(29, String.class, "md5", false, "md5");
        private static final Column sourceProperty = new Column(30, String.class, "source", false, "source");
        private static final Column resolutionProperty = new Column(31, String.class, "resolution", false, "resolution");
        private static final Column startDownloadTimeProperty = new Column(32, Long.TYPE, "startDownloadTime", false, "startDownloadTime");
        private static final Column isGroupTaskProperty = new Column(33, Boolean.TYPE, "isGroupTask", false, "isGroupTask");
        private static final Column groupTypeProperty = new Column(34, Integer.TYPE, "groupType", false, "groupType");
        /**
         * Declared before groupId but given ordinal 36 against groupId's 35; the ordinal, not the
         * declaration order, fixes the statement parameter and cursor position.
         */
        private static final Column groupStatusProperty = new Column(36, Integer.TYPE, "groupStatus", false, "groupStatus");
        private static final Column groupIdProperty = new Column(35, String.class, "groupId", false, "groupId");
        private static final Column audioPathProperty = new Column(37, String.class, "audioPath", false, "audioPath");
        private static final Column okTaskIdProperty = new Column(38, Integer.TYPE, "okTaskId", false, "okTaskId");
        private static final Column srcUrlTitleProperty = new Column(39, String.class, "srcUrlTitle", false, "srcUrlTitle");
        private static final Column averageSpeedProperty = new Column(40, Long.TYPE, "averageSpeed", false, "averageSpeed");

        private Properties() {
        }

        /**
         * Only some columns have getters; every column is in getAllProperties.
         */
        public final Column getIdProperty() {
            return idProperty;
        }

        public final Column getStatusProperty() {
            return statusProperty;
        }

        public final Column getTitleProperty() {
            return titleProperty;
        }

        public final Column getUrlProperty() {
            return urlProperty;
        }

        public final Column getParentFolderProperty() {
            return parentFolderProperty;
        }

        public final Column getLastmodProperty() {
            return lastmodProperty;
        }

        public final Column getAccessFlagProperty() {
            return accessFlagProperty;
        }

        public final Column getAddPlaylistTimeProperty() {
            return addPlaylistTimeProperty;
        }

        public final Column getAddPrivateTimeProperty() {
            return addPrivateTimeProperty;
        }

        public final Column getSourceFlagProperty() {
            return sourceFlagProperty;
        }

        public final Column getLastResumeTimeProperty() {
            return lastResumeTimeProperty;
        }

        public final Column getGroupTypeProperty() {
            return groupTypeProperty;
        }

        public final Column getGroupStatusProperty() {
            return groupStatusProperty;
        }

        public final Column getGroupIdProperty() {
            return groupIdProperty;
        }

        /**
         * Builds a new array on each call, in ordinal order from 0 to 40, so index i holds the
         * column with ordinal i.
         */
        public final Column[] getAllProperties() {
            return new Column[]{idProperty, headerProperty, methodProperty, mimeTypeProperty, totalBytesProperty, currentBytesProperty, statusProperty, titleProperty, urlProperty, postBodyProperty, parentFolderProperty, lastmodProperty, durationProperty, callerProperty, supportReDownloadProperty, isM3u8Property, m3u8FolderProperty, progressProperty, videoCodecProperty, srcUrlProperty, srcIdProperty, afterEffectsProperty, accessFlagProperty, coverProperty, addPlaylistTimeProperty, addPrivateTimeProperty, sourceFlagProperty, lastResumeTimeProperty, lastDownloadTimeProperty, md5Property, sourceProperty, resolutionProperty, startDownloadTimeProperty, isGroupTaskProperty, groupTypeProperty, groupIdProperty, groupStatusProperty, audioPathProperty, okTaskIdProperty, srcUrlTitleProperty, averageSpeedProperty};
        }
    }

    /**
     * Observer typed to this entity and its Long key; it declares no members of its own and is the
     * type addKeyObserver accepts.
     */
    public static class KeyObserver extends DaoObserver<DownloadItemData, Long> {
    }

    /**
     * Abstract, so a listener must subclass it before it can be passed to addEntityObserver.
     */
    public static abstract class EntityObserver extends QueryObserver<DownloadItemData> {
    }

    /**
     * Describes the download_data table: default literals per property, a nullability answer and
     * the CREATE TABLE statement.
     */
    public static final class TableHelper {
        private TableHelper() {
        }

        /**
         * Looks up the default by property name (for example isM3u8, not the column name m3u8) and
         * returns it as literal text; names without a case, such as id or title, give null. A null
         * name throws NullPointerException from the string switch.
         */
        public final String getDefaultValue(Column property) {
            String name = property.getName();
            switch (name) {
                case "duration": {
                    return "0";
                }
                case "addPrivateTime": {
                    return "0";
                }
                case "addPlaylistTime": {
                    return "0";
                }
                // resolution and source have empty case bodies and fall through to srcUrlTitle, so
                // all three return "".
                case "resolution": {
                }
                case "source": {
                }
                case "srcUrlTitle": {
                    return "";
                }
                case "afterEffects": {
                    return "0";
                }
                case "groupType": {
                    return "0";
                }
                case "caller": {
                    return "webpage";
                }
                case "progress": {
                    return "0";
                }
                case "totalBytes": {
                    return "0";
                }
                case "lastResumeTime": {
                    return "0";
                }
                case "isGroupTask": {
                    return "0";
                }
                case "isM3u8": {
                    return "0";
                }
                case "lastmod": {
                    return "0";
                }
                case "lastDownloadTime": {
                    return "0";
                }
                case "md5": {
                    return "--";
                }
                case "groupStatus": {
                    return "0";
                }
                case "groupId": {
                    return "";
                }
                case "audioPath": {
                    return "";
                }
                case "currentBytes": {
                    return "0";
                }
                case "averageSpeed": {
                    return "0";
                }
                case "startDownloadTime": {
                    return "0";
                }
                // supportReDownload, status and accessFlag are the cases that return "1", matching
                // their DEFAULT 1 clauses in createTable and the NULL fallbacks in readRow.
                case "supportReDownload": {
                    return "1";
                }
                case "okTaskId": {
                    return "";
                }
                case "status": {
                    return "1";
                }
                case "accessFlag": {
                    return "1";
                }
                case "sourceFlag": {
                    return "0";
                }
            }
            return null;
        }

        /**
         * Answers false for every column; the getName result is discarded and does not change the
         * answer.
         */
        public final boolean isNullable(Column property) {
            property.getName();
            return false;
        }

        /**
         * Creates download_data, adding IF NOT EXISTS when ifNotExists is true so the call
         * succeeds on a database that already has the table. AUTOINCREMENT on _id keeps SQLite
         * from reusing rowids of deleted rows. Columns are declared in a different order from the
         * Properties ordinals, so the positional reads in readRow line up only with a query that
         * lists columns in ordinal order, not with SELECT *. Numeric columns carry DEFAULT
         * clauses, while caller is the only TEXT column with one.
         */
        public final void createTable(Database database, boolean ifNotExists) {
            database.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"download_data\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"headerMapFields\" TEXT,\"method\" TEXT,\"mimeType\" TEXT,\"totalBytes\" INTEGER DEFAULT 0 ,\"currentBytes\" INTEGER DEFAULT 0 ,\"averageSpeed\" INTEGER DEFAULT 0 ,\"status\" INTEGER DEFAULT 1 ,\"title\" TEXT,\"uri\" TEXT,\"postBody\" TEXT,\"parentFolder\" TEXT,\"lastmod\" INTEGER DEFAULT 0 ,\"duration\" INTEGER DEFAULT 0 ,\"caller\" TEXT DEFAULT webpage ,\"supportReDownload\" INTEGER DEFAULT 1 ,\"m3u8\" INTEGER DEFAULT 0 ,\"isGroupTask\" INTEGER DEFAULT 0 ,\"groupType\" INTEGER DEFAULT 0 ,\"groupStatus\" INTEGER DEFAULT 0 ,\"groupId\" TEXT,\"audioPath\" TEXT,\"hideFileFolder\" TEXT,\"okTaskId\" INTEGER DEFAULT 0 ,\"progress\" INTEGER DEFAULT 0 ,\"videoCodec\" TEXT,\"srcUrl\" TEXT,\"srcId\" TEXT,\"srcUrlTitle\" TEXT,\"accessFlag\" INTEGER DEFAULT 1 ,\"cover\" TEXT,\"md5\" TEXT,\"source\" TEXT,\"resolution\" TEXT,\"addPlaylistTime\" INTEGER DEFAULT 0 ,\"addPrivateTime\" INTEGER DEFAULT 0 ,\"sourceFlag\" INTEGER DEFAULT 0 ,\"lastResumeTime\" INTEGER DEFAULT 0 ,\"lastDownloadTime\" INTEGER DEFAULT 0 ,\"startDownloadTime\" INTEGER DEFAULT 0 ,\"afterEffects\" INTEGER DEFAULT 0 );");
        }
    }
}
