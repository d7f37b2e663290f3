/*
 * Holds one bookmark record in memory: title, URL, timestamps, logo, position, version, folder
 * flag, icon bytes, operation type and sync time. It also holds a label and display mode that the
 * full constructor does not take. The string fields and operation start with non-null defaults,
 * and their setters reject null. After attachDaoSession the item keeps that session's BookmarkDao,
 * and cnUpdate writes the item back through it; calling cnUpdate before attaching throws
 * DaoException.
 */
package com.syrenor.dao.gen;

import com.sysatro.dao.DaoException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FavoriteItem {
    public static final Companion companion = new Companion(null);
    /**
     * Public and set by neither constructor, so it stays false until a caller changes it.
     */
    public boolean enabled;
    /**
     * Both null until attachDaoSession runs; the DAO reference is what cnUpdate checks.
     */
    private DaoSession daoSession;
    private BookmarkDao dao;
    private Long id;
    private String title = "";
    private String url = "";
    private long createTime;
    private long updateDate;
    private String logoUrl = "";
    private int position;
    private long version;
    private boolean folder;
    private byte[] icon;
    /**
     * Default operation is whatever EntityPropertyMapper maps id 0 to; the full constructor
     * overwrites it.
     */
    private ItemType operation = new EntityPropertyMapper().fromId(0);
    /**
     * Computed once per instance by TimeProvider.nowIfZero with 0, then replaced by the full
     * constructor's syncTime argument.
     */
    private long syncTime = new TimeProvider().nowIfZero(0L);
    private String label;
    /**
     * Field initialisers run before either constructor body, so items from the full constructor
     * also get display mode 1 and a null label.
     */
    private int displayMode = 1;

    public FavoriteItem() {
    }

    public FavoriteItem(
            Long id,
            String title,
            String url,
            long createTime,
            long updateDate,
            String logoUrl,
            int position,
            long version,
            boolean folder,
            byte[] icon,
            ItemType operation,
            long syncTime) {
        // All four checks run before any assignment, so a null argument throws and no field is
        // changed.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(logoUrl, "logoUrl");
        Intrinsics.checkNotNullParameter(operation, "operation");
        this.id = id;
        this.title = title;
        this.url = url;
        this.createTime = createTime;
        this.updateDate = updateDate;
        this.logoUrl = logoUrl;
        this.position = position;
        this.version = version;
        this.folder = folder;
        this.icon = icon;
        this.operation = operation;
        this.syncTime = syncTime;
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        // "<set-?>" is the parameter name that appears in the exception thrown for null.
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final long getUpdateDate() {
        return this.updateDate;
    }

    public final void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public final String getLogoUrl() {
        return this.logoUrl;
    }

    public final void setLogoUrl(String logoUrl) {
        Intrinsics.checkNotNullParameter(logoUrl, "<set-?>");
        this.logoUrl = logoUrl;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final long getVersion() {
        return this.version;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

    public final boolean isFolder() {
        return this.folder;
    }

    public final void setFolder(boolean folder) {
        this.folder = folder;
    }

    public final byte[] getIcon() {
        return this.icon;
    }

    public final void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public final ItemType getOperation() {
        return this.operation;
    }

    public final void setOperation(ItemType itemType) {
        Intrinsics.checkNotNullParameter(itemType, "<set-?>");
        this.operation = itemType;
    }

    public final long getSyncTime() {
        return this.syncTime;
    }

    public final void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final int getDisplayMode() {
        return this.displayMode;
    }

    public final void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Must run before cnUpdate; the DAO is fetched from the given session, replacing any earlier
     * attachment.
     */
    public final void attachDaoSession(DaoSession daoSession) {
        Intrinsics.checkNotNullParameter(daoSession, "daoSession");
        this.daoSession = daoSession;
        this.dao = daoSession.getBookmarkDao();
    }

    public final void cnUpdate() {
        // Throws DaoException when no session is attached, so the checkNotNull below cannot fail
        // after it.
        __throwIfDetached();
        BookmarkDao bookmarkDao = this.dao;
        Intrinsics.checkNotNull(bookmarkDao);
        // Writes this item back through the BookmarkDao's rxUpdate helper, using its
        // runWithoutListener call.
        bookmarkDao.rxUpdate().runWithoutListener(this);
    }

    private final void __throwIfDetached() {
        try {
            if (this.dao == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Empty hook the DAO calls before binding column values.
     */
    public final void beforeBindValues() {
    }

    // Rethrows any throwable without requiring a throws clause
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Has only constructors; the one taking a DefaultConstructorMarker is what the companion field
     * initialiser calls.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
