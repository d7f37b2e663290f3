package com.syrenor.dao.gen

import android.content.Context
import android.util.Log
import com.sysatro.dao.DaoBase
import com.sysatro.dao.TableMigrator
import com.sysatro.dao.config.DaoConfig
import com.sysatro.query.sqlite.Database
import com.sysatro.query.sqlite.DatabaseHelper
import com.sysatro.cndao.scope.ScopeType

class ChainDaoMaster(db: Database) : DaoBase(db, 202) {

    companion object SchemaManager {
        fun createSession(context: Context): DaoSession {
            val helper = BrowserOpenHelper(context)
            // Opening the writable database runs create or upgrade before the session is built.
            val db = helper.openWritable()
            return ChainDaoMaster(db).newSession()
        }

        fun createAllTables(db: Database, ifNotExists: Boolean) {
            HistoryDao.schema.createTable(db, ifNotExists)
            BookmarkDao.createTable(db, ifNotExists)
            FrequentVisitDao.schema.createTable(db, ifNotExists)
            SearchWordDao.createTable(db, ifNotExists)
            OpenHostDao.createTable(db, ifNotExists)
            SyncVersionDao.createTable(db, ifNotExists)
            TablesVersionDao.createTable(db, ifNotExists)
        }

        fun migrateSchema(db: Database) {
            // tables_version is migrated first because getPendingTables reads and writes it
            // afterwards.
            val versionConfig = DaoConfig(db, "tables_version", TablesVersionDao.Properties.all)
            versionConfig.setModifiedListener(TablesVersionDao.Companion::createTable)
            versionConfig.setColumnNameGetter(TablesVersionDao.Companion::getPropertyDefValue)
            versionConfig.setPropertyFilter(TablesVersionDao.Companion::isPropertyNotNull)
            TableMigrator.migrate(db, versionConfig)

            val daoConfigs = getPendingTables(db)
            // Every table already matched its expected version, and getPendingTables saved
            // nothing.
            if (daoConfigs.isEmpty()) {
                return
            }
            TableMigrator.migrate(db, *(daoConfigs.toTypedArray()))
        }

        // Collects the tables whose stored version differs and records their new versions.
        fun getPendingTables(db: Database): List<DaoConfig> {
            val daoConfigs = ArrayList<DaoConfig>()

            val tables = TableMigrator.readColumnValues(db, "tables_version")

            run {
                val key = "history"
                // A table with no row in tables_version reads as -1, which never matches an
                // expected version, so it is always migrated.
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val html5 = DaoConfig(db, "history", HistoryDao.HistoryDaoProperties.all)
                    html5.setModifiedListener(HistoryDao.schema::createTable)
                    html5.setColumnNameGetter(HistoryDao.schema::getPropertyDefValue)
                    html5.setPropertyFilter(HistoryDao.schema::isPropertyNotNull)
                    daoConfigs.add(html5)
                    // Writes into the map that was read, so the save below records the version
                    // this block expects.
                    tables[key] = 1
                }
            }

            // BookmarkDao
            run {
                val key = "bookmarks"
                val version: Int = tables[key] ?: -1
                // Each block's literal is that table's expected version. Raising one number queues
                // only that table on the next upgrade or downgrade.
                if (3 != version) {
                    val html5 = DaoConfig(db, "bookmarks", BookmarkDao.Properties2.all)
                    html5.setModifiedListener(BookmarkDao.Companion::createTable)
                    html5.setColumnNameGetter(BookmarkDao.Companion::getPropertyDefValue)
                    html5.setPropertyFilter(BookmarkDao.Companion::isPropertyNotNull)
                    daoConfigs.add(html5)
                    tables[key] = 3
                }
            }

            // FrequentVisitDao
            run {
                val key = "frequent_visit"
                val version: Int = tables[key] ?: -1
                if (4 != version) {
                    val html5 = DaoConfig(db, "frequent_visit", FrequentVisitDao.FrequentVisitProperties.all)
                    html5.setModifiedListener(FrequentVisitDao.schema::createTable)
                    html5.setColumnNameGetter(FrequentVisitDao.schema::getPropertyDefValue)
                    html5.setPropertyFilter(FrequentVisitDao.schema::isPropertyNotNull)
                    daoConfigs.add(html5)
                    tables[key] = 4
                }
            }

            run {
                val key = "search_word"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "search_word", SearchWordDao.Properties2.all)
                    daoConfig.setModifiedListener(SearchWordDao.Companion::createTable)
                    daoConfig.setColumnNameGetter(SearchWordDao.Companion::getPropertyDefValue)
                    daoConfig.setPropertyFilter(SearchWordDao.Companion::isPropertyNotNull)
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            run {
                val key = "open_host"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "open_host", OpenHostDao.Properties2.all)
                    daoConfig.setModifiedListener(OpenHostDao.Companion::createTable)
                    daoConfig.setColumnNameGetter(OpenHostDao.Companion::getPropertyDefValue)
                    daoConfig.setPropertyFilter(OpenHostDao.Companion::isPropertyNotNull)
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            run {
                val key = "sync_version"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "sync_version", SyncVersionDao.Properties2.all)
                    daoConfig.setModifiedListener(SyncVersionDao.Companion::createTable)
                    daoConfig.setColumnNameGetter(SyncVersionDao.Companion::getPropertyDefValue)
                    daoConfig.setPropertyFilter(SyncVersionDao.Companion::isPropertyNotNull)
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            // Saves only when some table was queued. With no changes, tables_version is not
            // rewritten.
            if (daoConfigs.size > 0) {
                TableMigrator.saveColumnValues(db, tables, "tables_version")
            }
            return daoConfigs
        }
    }

    fun newSession(): DaoSession {
        return DaoSession(db, ScopeType.Session)
    }

    abstract class ChainOpenHelperBase(context: Context, name: String) :
        DatabaseHelper(context, name, 202) {
        override fun create(db: Database) {
            Log.i("chainDao", "Creating tables for schema version 202")
            // Runs only on a new database, so tables are created without the if-not-exists guard.
            // createAllTables creates tables_version as well, which the subclass's
            // getPendingTables call needs.
            SchemaManager.createAllTables(db, false)
        }
    }

    open class BrowserOpenHelper(context: Context) :
        ChainOpenHelperBase(context, "browser_v2.db") {
        override fun create(db: Database) {
            super.create(db)

            // A fresh database is already at the current schema, so the returned configs are
            // discarded. The call only stores each table's version, which keeps a later
            // migrateSchema from rebuilding them.
            SchemaManager.getPendingTables(db)
        }

        override fun upgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i(
                "cnDao", "Upgrading schema from version "
                        + oldVersion + " to " + newVersion + " by dropping all tables"
            )
            // Any change of the 202 version number passed to DatabaseHelper lands here. Only
            // tables whose stored version differs are migrated.
            SchemaManager.migrateSchema(db)
        }

        /**
         * A downgrade runs the same per-table version check as an upgrade.
         */
        override fun downgrade(db: Database, oldVersion: Int, newVersion: Int) {
            SchemaManager.migrateSchema(db)
        }
    }
}
