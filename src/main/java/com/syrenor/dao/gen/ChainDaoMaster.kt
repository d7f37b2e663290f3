/*
 * Creates and versions the SQLite tables behind a set of DAOs, all under schema version 202. On a
 * fresh database the companion creates every table and then records each table's expected version
 * in tables_version. On an upgrade or a downgrade it migrates tables_version first. It then
 * compares each tracked table's stored version with a fixed expected number and hands every
 * mismatched table to TableMigrator as a DaoConfig that carries three callbacks from that DAO's
 * companion.
 */
package com.syrenor.dao.gen

import android.content.Context
import android.util.Log
import com.sysatro.dao.DaoBase
import com.sysatro.dao.TableMigrator
import com.sysatro.dao.config.DaoConfig
import com.sysatro.query.sqlite.Database
import com.sysatro.query.sqlite.DatabaseOpenHelper
import com.sysatro.dao.identityscope.IdentityScopeType

/**
 * Passes 202 to DaoBase, the same number ChainOpenHelperBase gives DatabaseOpenHelper.
 */
class ChainDaoMaster(db: Database) : DaoBase(db, 202) {

    companion object SchemaManager {
        /**
         * Each call builds a new BrowserOpenHelper and a new ChainDaoMaster over the database that
         * helper returns.
         */
        fun createSession(context: Context): DaoSession {
            val helper = BrowserOpenHelper(context)
            val db = helper.database
            return ChainDaoMaster(db).newSession()
        }

        /**
         * Creates seven tables, tables_version included; the create hook passes false for
         * ifNotExists.
         */
        fun createAllTables(db: Database, ifNotExists: Boolean) {
            HistoryDao.schema.createTable(db, ifNotExists)
            BookmarkDao.companion.createTable(db, ifNotExists)
            FrequentVisitDao.schema.createTable(db, ifNotExists)
            SearchWordDao.companion.createTable(db, ifNotExists)
            OpenHostDao.Companion.createTable(db, ifNotExists)
            SyncVersionDao.companion.createTable(db, ifNotExists)
            TablesVersionDao.companion.createTable(db, ifNotExists)
        }

        fun migrateSchema(db: Database) {
            // tables_version is migrated on its own and first, because getPendingTables reads and
            // rewrites it right after.
            val versionConfig = DaoConfig(db, "tables_version", TablesVersionDao.Properties.INSTANCE.allProperties)
            versionConfig.modifiedListener = TablesVersionDao.companion::createTable
            versionConfig.columnNameGetter = TablesVersionDao.companion::getDefaultValue
            versionConfig.propertyFilter = TablesVersionDao.companion::isNotNull
            TableMigrator.INSTANCE.migrate(db, versionConfig)

            // By the time the migration below runs, getPendingTables has already saved the new
            // versions.
            val daoConfigs = getPendingTables(db)
            // With no table queued, the second migrate call is skipped entirely.
            if (daoConfigs.isEmpty()) {
                return
            }
            TableMigrator.INSTANCE.migrate(db, *(daoConfigs.toTypedArray()))
        }

        // Collects the tables whose stored version differs and records their new versions.
        fun getPendingTables(db: Database): List<DaoConfig> {
            val daoConfigs = ArrayList<DaoConfig>()

            // Maps each table name to its stored version; the blocks below change this map in
            // place.
            val tables = TableMigrator.INSTANCE.readColumnValues(db, "tables_version")

            run {
                val key = "history"
                // A key missing from tables_version becomes -1, which matches no expected version,
                // so an untracked table is always queued.
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "history", HistoryDao.HistoryDaoProperties.properties.allProperties)
                    daoConfig.modifiedListener = HistoryDao.schema::createTable
                    daoConfig.columnNameGetter = HistoryDao.schema::getDefaultValue
                    daoConfig.propertyFilter = HistoryDao.schema::isNonNullColumn
                    daoConfigs.add(daoConfig)
                    // Writes the expected version into the map so the single save at the end
                    // stores it.
                    tables[key] = 1
                }
            }

            // BookmarkDao
            run {
                val key = "bookmarks"
                val version: Int = tables[key] ?: -1
                // Example: a stored bookmarks version of 2 differs from 3, so the table is queued
                // and its entry becomes 3; a stored 3 skips the block.
                if (3 != version) {
                    val daoConfig = DaoConfig(db, "bookmarks", BookmarkDao.Properties.INSTANCE.allProperties)
                    daoConfig.modifiedListener = BookmarkDao.companion::createTable
                    daoConfig.columnNameGetter = BookmarkDao.companion::getDefaultValue
                    daoConfig.propertyFilter = BookmarkDao.companion::isNotNull
                    daoConfigs.add(daoConfig)
                    tables[key] = 3
                }
            }

            // FrequentVisitDao
            run {
                val key = "frequent_visit"
                val version: Int = tables[key] ?: -1
                // Only a stored value of exactly 4 skips this block, so a lower or higher stored
                // version is migrated either way.
                if (4 != version) {
                    val daoConfig = DaoConfig(db, "frequent_visit", FrequentVisitDao.FrequentVisitProperties.properties.allProperties)
                    daoConfig.modifiedListener = FrequentVisitDao.schema::createTable
                    daoConfig.columnNameGetter = FrequentVisitDao.schema::getDefaultValue
                    daoConfig.propertyFilter = FrequentVisitDao.schema::isNonNullColumn
                    daoConfigs.add(daoConfig)
                    tables[key] = 4
                }
            }

            run {
                val key = "search_word"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "search_word", SearchWordDao.Properties.INSTANCE.allColumns)
                    daoConfig.modifiedListener = SearchWordDao.companion::createTable
                    daoConfig.columnNameGetter = SearchWordDao.companion::getDefaultValue
                    daoConfig.propertyFilter = SearchWordDao.companion::isNonIdColumn
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            run {
                val key = "open_host"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "open_host", OpenHostDao.Properties.INSTANCE.allProperties)
                    daoConfig.modifiedListener = OpenHostDao.Companion::createTable
                    daoConfig.columnNameGetter = OpenHostDao.Companion::getDefaultValue
                    daoConfig.propertyFilter = OpenHostDao.Companion::hasDefaultValue
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            // tables_version itself has no block here, since migrateSchema migrates it separately.
            run {
                val key = "sync_version"
                val version: Int = tables[key] ?: -1
                if (1 != version) {
                    val daoConfig = DaoConfig(db, "sync_version", SyncVersionDao.Properties.INSTANCE.allColumns)
                    daoConfig.modifiedListener = SyncVersionDao.companion::createTable
                    daoConfig.columnNameGetter = SyncVersionDao.companion::getDefaultValue
                    daoConfig.propertyFilter = SyncVersionDao.companion::isNonIdColumn
                    daoConfigs.add(daoConfig)
                    tables[key] = 1
                }
            }

            // Saves only when something was queued, so a database already at every expected
            // version writes nothing.
            if (daoConfigs.size > 0) {
                TableMigrator.INSTANCE.saveColumnValues(db, tables, "tables_version")
            }
            return daoConfigs
        }
    }

    override fun newSession(): DaoSession {
        // Each call returns a new session with its own session-scoped identity scope.
        return DaoSession(database, IdentityScopeType.Session)
    }

    abstract class ChainOpenHelperBase(context: Context, name: String) :
        DatabaseOpenHelper(context, name, 202) {
        /**
         * Shared create hook: builds every table with ifNotExists set to false.
         */
        override fun onDatabaseCreate(db: Database) {
            Log.i("chainDao", "Creating tables for schema version 202")
            SchemaManager.createAllTables(db, false)
        }
    }

    open class BrowserOpenHelper(context: Context) :
        ChainOpenHelperBase(context, "browser_v2.db") {
        override fun onDatabaseCreate(db: Database) {
            super.onDatabaseCreate(db)

            // On a fresh database every lookup returns -1, so all six tracked tables get their
            // versions recorded; the returned list is dropped, so no migration runs at creation.
            SchemaManager.getPendingTables(db)
        }

        override fun onDatabaseUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i(
                "cnDao", "Upgrading schema from version "
                        + oldVersion + " to " + newVersion + " by dropping all tables"
            )
            // Runs the same version-driven migration whatever oldVersion and newVersion are.
            SchemaManager.migrateSchema(db)
        }

        override fun onDatabaseDowngrade(db: Database, oldVersion: Int, newVersion: Int) {
            // A downgrade takes the same migration path as an upgrade.
            SchemaManager.migrateSchema(db)
        }
    }
}
