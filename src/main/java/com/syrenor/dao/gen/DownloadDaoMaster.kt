package com.syrenor.dao.gen

import android.content.Context
import android.util.Log
import com.sysatro.dao.DaoBase
import com.sysatro.dao.TableMigrator
import com.sysatro.dao.config.DaoConfig
import com.sysatro.query.sqlite.Database
import com.sysatro.query.sqlite.DatabaseHelper
import com.sysatro.cndao.scope.IdentityScopeType

class DownloadDaoMaster(db: Database) : DaoBase(db, SCHEMA_VERSION) {

    override fun newSession(): DaoSession2 {
        return DaoSession2(database, IdentityScopeType.Session)
    }

    /**
     * The file name carries SCHEMA_VERSION, so version 12 gives download_v12.db, and changing the
     * version opens a different file.
     */
    open class DownloadOpenHelper(context: Context)
        : DaoOpenHelper(context, "download_v${SCHEMA_VERSION}.db") {
        /**
         * Creates every table and then records the download table's version in the version table,
         * so a later upgrade treats it as current.
         */
        override fun create(db: Database) {
            super.create(db)
            collectPendingTables(db)
        }

        /**
         * Upgrade and downgrade both go through upgradeTables, so any version mismatch in either
         * direction leads to migration.
         */
        override fun upgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i("cnDao", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables")
            upgradeTables(db)
        }

        override fun downgrade(db: Database, oldVersion: Int, newVersion: Int) {
            upgradeTables(db)
        }
    }

    abstract class DaoOpenHelper(context: Context, name: String)
        : DatabaseHelper(context, name, SCHEMA_VERSION) {
        override fun create(db: Database) {
            Log.i("chainDao", "Creating tables for schema version $SCHEMA_VERSION")
            createAllTables(db, false)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 12

        fun createSession(context: Context): DaoSession2 {
            val openHelper = DownloadOpenHelper(context)
            val db = openHelper.openWritable()
            return DownloadDaoMaster(db).newSession()
        }

        fun createAllTables(db: Database, ifNotExists: Boolean) {
            DownloadItemDataDao.helper.createTable(db, ifNotExists)
            TablesVersionDao2.createTable(db, ifNotExists)
        }

        //update tables
        fun upgradeTables(db: Database) {
            // The version table is migrated first so its columns match before collectPendingTables
            // reads it.
            val userConfig = DaoConfig(db, TablesVersionDao2.sTABLENAME, TablesVersionDao2.Properties2.allColumns)
            userConfig.modifiedListener = TablesVersionDao2.Companion::createTable
            userConfig.columnNameGetter = TablesVersionDao2.Companion::getPropertyDefValue
            userConfig.propertyFilter = TablesVersionDao2.Companion::isPropertyNotNull
            TableMigrator.migrate(db, userConfig)

            val modifiedTables = collectPendingTables(db)
            if (modifiedTables.isEmpty())
                return

            //migrate
            TableMigrator.migrate(db, *modifiedTables.toTypedArray())
        }

        /**
         * Lists tables whose recorded version is missing or differs from SCHEMA_VERSION. On a
         * fresh database nothing is recorded, so the download table is listed there.
         */
        private fun collectPendingTables(db: Database): MutableList<DaoConfig> {
            val modifiedTables = ArrayList<DaoConfig>()
            val tablesVersion = TableMigrator.readColumnValues(db, TablesVersionDao2.sTABLENAME)

            val download_data_version: Int? = tablesVersion[DownloadItemDataDao.sTABLENAME]
            if (download_data_version == null || SCHEMA_VERSION != download_data_version) {
                val downloadItemDataDao = DaoConfig(db, DownloadItemDataDao.sTABLENAME, DownloadItemDataDao.Properties2.allProperties)
                downloadItemDataDao.modifiedListener = DownloadItemDataDao.helper::createTable
                downloadItemDataDao.columnNameGetter = DownloadItemDataDao.helper::getPropertyDefValue
                downloadItemDataDao.propertyFilter = DownloadItemDataDao.helper::isPropertyNotNull
                modifiedTables.add(downloadItemDataDao)
                tablesVersion[DownloadItemDataDao.sTABLENAME] = SCHEMA_VERSION
            }

            // New versions are saved here, before the caller migrates, and only when some table
            // was listed.
            if (modifiedTables.size > 0) {
                TableMigrator.saveColumnValues(db, tablesVersion, TablesVersionDao2.sTABLENAME)
            }

            return modifiedTables
        }
    }
}
