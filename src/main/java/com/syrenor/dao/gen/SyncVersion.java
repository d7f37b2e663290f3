/*
 * Holds one sync_version row in memory: an id and two version strings, one for grid sites and one
 * for bookmarks. Both strings start as "0" and cannot be set to null, and attachDaoSession links
 * the object to a session and that session's SyncVersionDao.
 */
package com.syrenor.dao.gen;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SyncVersion {
    public static final Companion companion = new Companion(null);
    private DaoSession daoSession;
    private SyncVersionDao dao;
    private Long id;
    /**
     * "0" matches the DEFAULT 0 that SyncVersionDao gives both version columns in createTable.
     */
    private String gridSiteVersion = "0";
    private String bookmarkVersion = "0";

    public SyncVersion() {
    }

    /**
     * The versions come in the same order as the table columns.
     */
    public SyncVersion(Long id, String gridSiteVersion, String bookmarkVersion) {
        // The id may be null for a row not inserted yet; a null version string throws before any
        // field is set.
        Intrinsics.checkNotNullParameter(gridSiteVersion, "gridSiteVersion");
        Intrinsics.checkNotNullParameter(bookmarkVersion, "bookmarkVersion");
        this.id = id;
        this.gridSiteVersion = gridSiteVersion;
        this.bookmarkVersion = bookmarkVersion;
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final String getGridSiteVersion() {
        return this.gridSiteVersion;
    }

    public final void setGridSiteVersion(String gridSiteVersion) {
        Intrinsics.checkNotNullParameter(gridSiteVersion, "<set-?>");
        this.gridSiteVersion = gridSiteVersion;
    }

    public final String getBookmarkVersion() {
        return this.bookmarkVersion;
    }

    public final void setBookmarkVersion(String bookmarkVersion) {
        Intrinsics.checkNotNullParameter(bookmarkVersion, "<set-?>");
        this.bookmarkVersion = bookmarkVersion;
    }

    /**
     * Called by SyncVersionDao.onAttach when the DAO attaches an entity.
     */
    public final void attachDaoSession(DaoSession daoSession) {
        Intrinsics.checkNotNullParameter(daoSession, "daoSession");
        this.daoSession = daoSession;
        this.dao = daoSession.getSyncVersionDao();
    }

    /**
     * Empty hook that SyncVersionDao runs before binding values.
     */
    public final void beforeBindValues() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
