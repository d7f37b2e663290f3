/*
 * Opens the download database, builds sessions on it and keeps its tables in step with
 * SCHEMA_VERSION. DownloadOpenHelper creates every table on a fresh file and sends both upgrades
 * and downgrades to upgradeTables. A version for each table is kept in the tables_version table.
 * collectPendingTables compares that version with SCHEMA_VERSION, saves the new number and returns
 * configs for the tables that are out of date. upgradeTables then hands those configs to
 * TableMigrator.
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
 * Wraps an open Database at SCHEMA_VERSION; each newSession call builds a new session with a
 * session-wide identity scope.
 */
class DownloadDaoMaster(db: Database) : DaoBase(db, SCHEMA_VERSION) {

    override fun newSession(): DownloadDaoSession {
        return DownloadDaoSession(database, IdentityScopeType.Session)
    }

    /**
     * The file name carries the version, so version 12 opens download_v12.db.
     */
    open class DownloadOpenHelper(context: Context)
        : DaoOpenHelper(context, "download_v${SCHEMA_VERSION}.db") {
        override fun onDatabaseCreate(db: Database) {
            super.onDatabaseCreate(db)
            // A new file has no download_data entry in tables_version, so this call stamps it with
            // SCHEMA_VERSION; the configs it returns are ignored because the tables were just
            // created.
            collectPendingTables(db)
        }

        /**
         * Upgrades and downgrades take the same migration path.
         */
        override fun onDatabaseUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i("cnDao", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables")
            upgradeTables(db)
        }

        override fun onDatabaseDowngrade(db: Database, oldVersion: Int, newVersion: Int) {
            upgradeTables(db)
        }
    }

    abstract class DaoOpenHelper(context: Context, name: String)
        : DatabaseOpenHelper(context, name, SCHEMA_VERSION) {
        override fun onDatabaseCreate(db: Database) {
            Log.i("chainDao", "Creating tables for schema version $SCHEMA_VERSION")
            createAllTables(db, false)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 12

        /**
         * Each call builds a new open helper and a new master, and the session works on that
         * helper's database.
         */
        fun createSession(context: Context): DownloadDaoSession {
            val openHelper = DownloadOpenHelper(context)
            val db = openHelper.database
            return DownloadDaoMaster(db).newSession()
        }

        fun createAllTables(db: Database, ifNotExists: Boolean) {
            DownloadItemDataDao.helper.createTable(db, ifNotExists)
            DownloadTablesVersionDao.companion.createTable(db, ifNotExists)
        }

        //update tables
        fun upgradeTables(db: Database) {
            // tables_version is migrated first because collectPendingTables reads it and writes to
            // it right after.
            val userConfig = DaoConfig(db, "tables_version", DownloadTablesVersionDao.Properties.INSTANCE.allColumns)
            userConfig.modifiedListener = DownloadTablesVersionDao.companion::createTable
            userConfig.columnNameGetter = DownloadTablesVersionDao.companion::getDefaultValue
            userConfig.propertyFilter = DownloadTablesVersionDao.companion::isDownloadDataColumn
            TableMigrator.INSTANCE.migrate(db, userConfig)

            // Example: a stored download_data version of 11 against SCHEMA_VERSION 12 yields one
            // config, while a stored 12 yields none and the method returns early.
            val modifiedTables = collectPendingTables(db)
            if (modifiedTables.isEmpty())
                return

            //migrate
            TableMigrator.INSTANCE.migrate(db, *modifiedTables.toTypedArray())
        }

        private fun collectPendingTables(db: Database): MutableList<DaoConfig> {
            val modifiedTables = ArrayList<DaoConfig>()
            // Maps each table name to its recorded version; the map is updated in place and saved
            // back only when some table was out of date.
            val tablesVersion = TableMigrator.INSTANCE.readColumnValues(db, "tables_version")

            val download_data_version: Int? = tablesVersion["download_data"]
            // A missing entry counts as out of date, and so does any mismatch, whether the stored
            // version is higher or lower.
            if (download_data_version == null || SCHEMA_VERSION != download_data_version) {
                val daoConfig = DaoConfig(db, "download_data", DownloadItemDataDao.Properties.instance.allProperties)
                daoConfig.modifiedListener = DownloadItemDataDao.helper::createTable
                daoConfig.columnNameGetter = DownloadItemDataDao.helper::getDefaultValue
                daoConfig.propertyFilter = DownloadItemDataDao.helper::isNullable
                modifiedTables.add(daoConfig)
                // The new number is set and saved here, before the caller migrates the returned
                // configs.
                tablesVersion["download_data"] = SCHEMA_VERSION
            }

            // When no table was out of date, tables_version is not written.
            if (modifiedTables.size > 0) {
                TableMigrator.INSTANCE.saveColumnValues(db, tablesVersion, "tables_version")
            }

            return modifiedTables
        }
    }
}
