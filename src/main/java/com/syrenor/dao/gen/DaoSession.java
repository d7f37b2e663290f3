/*
 * Builds and holds one DAO per table over a single database. The constructor first creates a
 * DaoConfig for each table from its name and column array, and gives every config the same
 * identity scope type. It then builds each DAO on its config with this session and registers each
 * DAO under its entity class with the DaoManager base. The getters return those same instances for
 * the session's lifetime, and entities reach them through attachDaoSession.
 */
package com.syrenor.dao.gen;

import androidx.annotation.NonNull;
import com.sysatro.dao.DaoManager;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.dao.identityscope.IdentityScopeType;
import com.sysatro.query.sqlite.Database;

public final class DaoSession extends DaoManager {

    private final DaoConfig historyConfig;
    private final DaoConfig bookmarksConfig;
    private final DaoConfig frequentVisitConfig;
    private final DaoConfig searchWordConfig;
    private final DaoConfig openHostConfig;
    private final DaoConfig syncVersionConfig;
    private final DaoConfig tablesVersionConfig;

    private final HistoryDao historyDao;
    private final BookmarkDao bookmarkDao;
    private final FrequentVisitDao frequentVisitDao;
    private final SearchWordDao searchWordDao;
    private final OpenHostDao openHostDao;
    private final SyncVersionDao syncVersionDao;
    private final TablesVersionDao tablesVersionDao;

    /**
     * super(db) runs first so getDatabase returns the database that every config below is built
     * on.
     */
    public DaoSession(@NonNull Database db, @NonNull IdentityScopeType type) {
        super(db);

        historyConfig = new DaoConfig(getDatabase(), "history", HistoryDao.HistoryDaoProperties.properties.getAllProperties());
        historyConfig.initIdentityScope(type);

        // The table name here must match the one used in BookmarkDao.Companion.createTable.
        bookmarksConfig = new DaoConfig(getDatabase(), "bookmarks", BookmarkDao.Properties.INSTANCE.getAllProperties());
        bookmarksConfig.initIdentityScope(type);

        frequentVisitConfig = new DaoConfig(getDatabase(), "frequent_visit", FrequentVisitDao.FrequentVisitProperties.properties.getAllProperties());
        frequentVisitConfig.initIdentityScope(type);

        searchWordConfig = new DaoConfig(getDatabase(), "search_word", SearchWordDao.Properties.INSTANCE.getAllColumns());
        searchWordConfig.initIdentityScope(type);

        openHostConfig = new DaoConfig(getDatabase(), "open_host", OpenHostDao.Properties.INSTANCE.getAllProperties());
        openHostConfig.initIdentityScope(type);

        syncVersionConfig = new DaoConfig(getDatabase(), "sync_version", SyncVersionDao.Properties.INSTANCE.getAllColumns());
        syncVersionConfig.initIdentityScope(type);

        tablesVersionConfig = new DaoConfig(getDatabase(), "tables_version", TablesVersionDao.Properties.INSTANCE.getAllProperties());
        tablesVersionConfig.initIdentityScope(type);

        // Each DAO receives this session before the constructor finishes, so a getter called from
        // a DAO constructor would still see null for DAOs built after it.
        historyDao = new HistoryDao(historyConfig, this);
        bookmarkDao = new BookmarkDao(bookmarksConfig, this);
        frequentVisitDao = new FrequentVisitDao(frequentVisitConfig, this);
        searchWordDao = new SearchWordDao(searchWordConfig, this);
        openHostDao = new OpenHostDao(openHostConfig, this);
        syncVersionDao = new SyncVersionDao(syncVersionConfig, this);
        tablesVersionDao = new TablesVersionDao(tablesVersionConfig, this);

        // Registration maps each entity class to the DAO that stores it, for example FavoriteItem
        // to bookmarkDao for the bookmarks table.
        registerDao(HistoryEntity.class, historyDao);
        registerDao(FavoriteItem.class, bookmarkDao);
        registerDao(GridSiteItem.class, frequentVisitDao);
        registerDao(Tab.class, searchWordDao);
        registerDao(HostEntity.class, openHostDao);
        registerDao(SyncVersion.class, syncVersionDao);
        registerDao(TablesVersion.class, tablesVersionDao);
    }

    /**
     * Each getter returns the instance fixed in the constructor, non-null once construction
     * completes.
     */
    @NonNull
    public final HistoryDao getHistoryDao() {
        return historyDao;
    }

    @NonNull
    public final BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    @NonNull
    public final FrequentVisitDao getFrequentVisitDao() {
        return frequentVisitDao;
    }

    @NonNull
    public final SearchWordDao getSearchWordDao() {
        return searchWordDao;
    }

    @NonNull
    public final OpenHostDao getOpenHostDao() {
        return openHostDao;
    }

    @NonNull
    public final SyncVersionDao getSyncVersionDao() {
        return syncVersionDao;
    }

    @NonNull
    public final TablesVersionDao getTablesVersionDao() {
        return tablesVersionDao;
    }
}
