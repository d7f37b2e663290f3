/*
 * Plain entity for one tables_version row: a nullable id plus one int for each table named in
 * DaoSession other than tables_version itself. TablesVersionDao reads and writes it through these
 * getters and setters and the seven-argument constructor.
 */
package com.syrenor.dao.gen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TablesVersion {

    @NonNull
    public static final Companion companion = new Companion();

    /**
     * Set only by attachDaoSession, which TablesVersionDao.onAttach calls; null until then.
     */
    private DaoSession daoSession;

    @Nullable
    private TablesVersionDao tablesVersionDao;

    /**
     * When null, TablesVersionDao leaves _id unbound so SQLite assigns it on insert, and
     * updateKeyAfterInsert then stores the new key here.
     */
    @Nullable
    private Long id;

    private int history;

    private int bookmarks;

    private int frequentVisit;

    private int searchWord;

    private int openHost;

    private int syncVersion;

    @Nullable
    public final Long getId() {
        return id;
    }

    public final void setId(@Nullable Long id) {
        this.id = id;
    }

    public final int getHistory() {
        return history;
    }

    public final void setHistory(int history) {
        this.history = history;
    }

    public final int getBookmarks() {
        return bookmarks;
    }

    public final void setBookmarks(int bookmarks) {
        this.bookmarks = bookmarks;
    }

    public final int getFrequentVisit() {
        return frequentVisit;
    }

    public final void setFrequentVisit(int frequentVisit) {
        this.frequentVisit = frequentVisit;
    }

    public final int getSearchWord() {
        return searchWord;
    }

    public final void setSearchWord(int searchWord) {
        this.searchWord = searchWord;
    }

    public final int getOpenHost() {
        return openHost;
    }

    public final void setOpenHost(int openHost) {
        this.openHost = openHost;
    }

    public final int getSyncVersion() {
        return syncVersion;
    }

    public final void setSyncVersion(int syncVersion) {
        this.syncVersion = syncVersion;
    }

    /**
     * Leaves id null and every count 0, the same values as the columns' SQL defaults.
     */
    public TablesVersion() {
    }

    /**
     * Argument order matches column indexes 0 to 6, the order in which readRow passes cursor
     * values.
     */
    public TablesVersion(@Nullable Long id, int history, int bookmarks, int frequentVisit, int searchWord, int openHost, int syncVersion) {
        this.id = id;
        this.history = history;
        this.bookmarks = bookmarks;
        this.frequentVisit = frequentVisit;
        this.searchWord = searchWord;
        this.openHost = openHost;
        this.syncVersion = syncVersion;
    }

    public final void attachDaoSession(@NonNull DaoSession daoSession) {
        this.daoSession = daoSession;
        tablesVersionDao = daoSession.getTablesVersionDao();
    }

    /**
     * Empty hook; both TablesVersionDao.bindValues overloads call it before reading any getter.
     */
    public final void beforeBindValues() {
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
