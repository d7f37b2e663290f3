/*
 * Holds one history row: title, url, logo URL, optional image bytes and two timestamps, plus a
 * status that exists only in memory. HistoryDao fills it through the seven-argument constructor or
 * the setters. After attach, the entity keeps the session and its HistoryDao so that cnDelete can
 * remove it. Calling cnDelete before attach throws DaoException.
 */
package com.syrenor.dao.gen;

import com.sysatro.dao.DaoException;

public final class HistoryEntity {

    /**
     * Null until the row is inserted; HistoryDao treats null as having no key.
     */
    private Long id;

    /**
     * The strings start empty, so an entity built with the no-argument constructor still binds
     * non-null text.
     */
    private String title = "";
    private String url = "";
    private String logoUrl = "";
    private byte[] logoBytes;
    private long createdDate;
    private long updateDate;
    /**
     * Starts at 1; neither constructor sets it, and HistoryDao neither binds nor reads it.
     */
    private int status = 1;

    private DaoSession daoSession;
    private HistoryDao historyDao;

    public HistoryEntity() {
    }

    /**
     * Empty hook that HistoryDao calls before binding; anything added here runs on every write.
     */
    public final void beforeBindValues() {
    }

    public HistoryEntity(final Long id, String title, String url,
                         String logoUrl, byte[] logoBytes,
                         long createdDate, long updateDate) {
        super();
        this.id = id;
        this.title = title;
        this.url = url;
        this.logoUrl = logoUrl;
        this.logoBytes = logoBytes;
        this.createdDate = createdDate;
        this.updateDate = updateDate;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle( String title) {
        this.title = title;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl( String url) {
        this.url = url;
    }

    public final String getLogoUrl() {
        return logoUrl;
    }

    public final void setLogoUrl( String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public final byte[] getLogoBytes() {
        return logoBytes;
    }

    public final void setLogoBytes(byte[] logoBytes) {
        this.logoBytes = logoBytes;
    }

    public final long getCreatedDate() {
        return createdDate;
    }

    public final void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public final long getUpdateDate() {
        return updateDate;
    }

    public final void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setId(final Long id) {

        this.id = id;
    }

    public final void attach(final DaoSession daoSession) {

        this.daoSession = daoSession;
        // Caches the DAO from the session; a non-null historyDao is what marks the entity as
        // attached.
        historyDao = daoSession.getHistoryDao();

    }

    /** Deletes this entity through its DAO; the entity must be attached to a session. */
    public final void cnDelete() {
        __throwIfDetached();
        historyDao.rxDelete().runWithoutListener(this);
    }

    private void __throwIfDetached() {
        // A null DAO means attach was never called.
        if (historyDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }


    public final Long getId() {
        return this.id;
    }

    public static final class HistoryEntityCompanion {

        private HistoryEntityCompanion() {
        }
    }

    public static final HistoryEntity.HistoryEntityCompanion schema = new HistoryEntity.HistoryEntityCompanion();

}
