/*
 * Provides the shared persistence logic for entity DAOs: inserting, updating, saving, deleting,
 * refreshing, counting and reading rows. Subclasses supply the mapping between entities, columns
 * and keys through the abstract hooks at the end. Most writes bind a precompiled statement from
 * the config while synchronized on that statement. When the calling thread does not already hold
 * the database lock, each write runs in its own transaction; bulk writes share one transaction. An
 * optional identity scope caches entities by key and is locked around batches. Once a write
 * finishes, an insert, update, delete or clear event goes to the observers, and each rx method
 * wraps one call as a Chain step tagged with the session id.
 */
package com.sysatro.dao

import android.database.CrossProcessCursor
import android.database.Cursor
import android.database.CursorWindow
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.sysatro.busy.ScheduledTask.ExecutionMode
import com.sysatro.chain.Chain
import com.sysatro.dao.query.QueryBuilder
import com.sysatro.dao.config.DaoConfig
import com.sysatro.dao.config.TableStatements
import com.sysatro.dao.config.WindowCursor
import com.sysatro.query.sqlite.Database
import com.sysatro.query.sqlite.Statement
import com.sysatro.dao.identityscope.IdentityScope
import com.sysatro.dao.identityscope.IdentityScopeSession
import com.sysatro.observe.FlowObserver

/**
 * @功能 数据访问基类 实现公共API逻辑 不暴露数据可变性
 */
abstract class AbstractDao<T, K> constructor(private val config: DaoConfig, val session: DaoManager) {

    /**
     * Every query, transaction and raw statement below goes through this configured database.
     */
    val database: Database = config.database
    /**
     * Every write path dispatches its event here only after its transaction has ended, and only
     * when rows were affected, except deleteAll, which always dispatches.
     */
    private val observers  : QueryObservable<T> = QueryObservable(this)

    /** 是否是 SQLiteDatabase */
    private val isSQLiteDatabase: Boolean = database.rawDatabase is SQLiteDatabase
    /**
     * Unchecked cast of the configured scope; null means no entity caching. Every access below
     * checks for null, except nextWindow, which is only reached after readList has seen a non-null
     * scope.
     */
    private val identityScope: IdentityScope<K, T>? = config.identityScope as IdentityScope<K, T>?
    private val identityScopeLong: IdentityScopeSession<Long, T>? =
        if (identityScope is IdentityScopeSession<*, *>) identityScope as IdentityScopeSession<Long, T> else null
    /** 预编译语句 */
    internal val statements: TableStatements = config.statements
    /** 主键索引 */
    private val pkOffset: Int = config.pkProperty?.index ?: -1

    val tablename: String
        get() = config.tableName

    val properties: Array<Column>
        get() = config.properties

    /**
     * Returns config.allColumns, whose size updateEntity also uses to find the parameter index
     * where the key is bound.
     */
    val nonPkColumns: Array<String>
        get() = config.allColumns

    val pkColumns: Array<String>
        get() = config.pkColumns

    /**
     * Closes the cursor in every case, including when readUnique throws because of more than one
     * row, so the caller must not use the cursor afterwards.
     */
    fun loadUnique(cursor: Cursor): T? {
        try {
            return readUnique(cursor)
        } finally {
            cursor.close()
        }
    }

    /**
     * Reads the single entity of the given [Cursor].
     *
     * @param cursor
     * Must select all columns of this DAO.
     * @return A unique entity or null if the cursor is empty
     */
    protected fun readUnique(cursor: Cursor): T? {
        // moveToFirst returns false only when the cursor has zero rows.
        if (!cursor.moveToFirst()) {
            // Empty
            return null
        }
        // Being on the first row but not the last means at least two rows; for example, a 3-row
        // cursor throws with "count was 3".
        if (!cursor.isLast) {
            throw DaoException("Expected unique result, but count was " + cursor.count)
        }
        // Passes lock=true because no identity-scope lock is held on this path, unlike the batch
        // reads in readList.
        return readEntity(cursor, 0, true)
    }

    /**
     * Closes the cursor even when readList throws; readList itself never closes it.
     */
    fun loadAll(cursor: Cursor): List<T> {
        try {
            return readList(cursor)
        } finally {
            cursor.close()
        }
    }

    /**
     * Uses the subclass's shouldSetKeyOnInsert to decide whether inserted row ids are written back
     * into the entities.
     */
    fun rxInsertAll(): Chain<Iterable<T>, Unit> =
        rxInsertEntities(shouldSetKeyOnInsert())

    /**
     * The step's input is the iterable to insert. configure tags the step with this session's id
     * and the ALONE_EXECUTE mode, and the same block is repeated for every rx method below.
     */
    fun rxInsertEntities(setPrimaryKey: Boolean): Chain<Iterable<T>, Unit> =
        Chain({ _, car ->
            insertEntities(car, setPrimaryKey)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Same as insertEntities, but the subclass decides whether keys are written back.
     */
    fun insertAll(entities: Iterable<T>) {
        insertEntities(entities, shouldSetKeyOnInsert())
    }

    fun insertEntities(entities: Iterable<T>, setPrimaryKey: Boolean) {
        insertInTransaction(statements.insertStatement, entities, setPrimaryKey)
    }

    /**
     * The whole batch runs in one transaction. The order is: begin the transaction, then
     * synchronize on the statement, then lock the scope. If any insert throws,
     * setTransactionSuccessful is skipped before endTransaction runs, and no event is sent.
     */
    private fun insertInTransaction(stmt: Statement, entities: Iterable<T>, setPrimaryKey: Boolean) {
        database.beginTransaction()
        // Collects only the entities whose insert returned a row id other than -1; only these go
        // into the insert event.
        val lockedEntities = ArrayList<T>()
        try {
            synchronized(stmt) {
                identityScope?.lock()
                try {
                    // On an SQLiteDatabase the raw SQLiteStatement is bound through its own
                    // bindValues overload; otherwise the Statement wrapper is used. Apart from
                    // that, the two loops are identical.
                    if (isSQLiteDatabase) {
                        val rawStmt = stmt.rawStatement as SQLiteStatement
                        for (entity in entities) {
                            bindValues(rawStmt, entity)
                            if (setPrimaryKey) {
                                val rowId = rawStmt.executeInsert()
                                // lock=false because the scope lock taken above is already held.
                                // attachInsertedKey logs a warning and caches nothing when rowId
                                // is -1.
                                attachInsertedKey(entity, rowId, false)
                                if (rowId != -1L) { // -1 means no row was inserted
                                    lockedEntities.add(entity)
                                }
                            } else {
                                // Without setPrimaryKey, the entity is neither given its key nor
                                // passed to onAttach or the identity scope.
                                val rowId = rawStmt.executeInsert()
                                if (rowId != -1L) { // -1 means no row was inserted
                                    lockedEntities.add(entity)
                                }
                            }
                        }

                    } else {
                        for (entity in entities) {
                            bindValues(stmt, entity)
                            if (setPrimaryKey) {
                                val rowId = stmt.executeInsert()
                                attachInsertedKey(entity, rowId, false)
                                if (rowId != -1L) { // -1 means no row was inserted
                                    lockedEntities.add(entity)
                                }
                            } else {
                                val rowId = stmt.executeInsert()
                                if (rowId != -1L) { // -1 means no row was inserted
                                    lockedEntities.add(entity)
                                }
                            }
                        }

                    }
                } finally {
                    // Unlocking in finally keeps the scope usable when an insert throws partway
                    // through the batch.
                    identityScope?.unlock()
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // No event is sent for an empty iterable or when every insert returned -1.
        if (!lockedEntities.isEmpty()) {
            observers.dispatch(DaoObserver.InsertEvent(lockedEntities))
        }
    }

    fun rxInsert(): Chain<T, Long> =
        Chain({ _, car ->
            insert(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Always writes the new row id back into the entity, whatever shouldSetKeyOnInsert says.
     * Returns the row id, or -1 when no row was inserted.
     */
    fun insert(entity: T): Long =
        insertAndNotify(entity, statements.insertStatement, true)

    /**
     * Binding and executing happen inside the statement's monitor, so two threads sharing this
     * precompiled statement cannot interleave their bindings.
     */
    private fun insertRow(entity: T, stmt: Statement): Long {
        synchronized(stmt) {
            if (!isSQLiteDatabase) {
                bindValues(stmt, entity)
                return stmt.executeInsert()
            } else {
                val sqLiteStatement = stmt.rawStatement as SQLiteStatement
                bindValues(sqLiteStatement, entity)
                return sqLiteStatement.executeInsert()
            }
        }
    }

    /**
     * If the thread already holds the database lock, the insert runs directly inside that existing
     * transaction; otherwise it gets its own. The key attachment and the event come after the
     * transaction has ended.
     */
    private fun insertAndNotify(entity: T, stmt: Statement, setPrimaryKey: Boolean): Long {
        val rowId: Long
        if (database.isDbLockedByCurrentThread()) {
            rowId = insertRow(entity, stmt)
        } else {
            database.beginTransaction()
            try {
                rowId = insertRow(entity, stmt)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        if (setPrimaryKey) {
            // lock=true, since no scope lock is held here.
            attachInsertedKey(entity, rowId, true)
        }
        if (rowId != -1L) { // -1 means no row was inserted
            observers.dispatch(DaoObserver.InsertEvent(listOf(entity)))
        }
        return rowId
    }

    /**
     * updateKeyAfterInsert lets the subclass store the row id in the entity and returns the key,
     * which attachEntity then caches.
     */
    protected fun attachInsertedKey(entity: T, rowId: Long, lock: Boolean) {
        if (rowId != -1L) {
            attachEntity(updateKeyAfterInsert(entity, rowId), entity, lock)
        } else {
            DaoLogger.INSTANCE.warn("Could not insert row (executeInsert returned -1)")
        }
    }

    fun rxSave(): Chain<T, Unit> =
        Chain({ _, car ->
            save(car)})
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Updates the entity if it has a key, otherwise inserts it.
     *
     * @param entity entity to save.
     */
    fun save(entity: T) {
        // hasKey chooses the path. The update's row count is discarded, and the insert path always
        // writes the key back.
        if (hasKey(entity)) {
            update(entity)
        } else {
            insertAndNotify(entity, statements.insertStatement, true)
        }
    }

    fun rxSaveAll(): Chain<Iterable<T>, Unit> =
        Chain({ _, car -> saveAll(car)})
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Makes two passes over the iterable, first counting and then splitting, so the iterable must
     * be readable more than once. For example, 2 keyed and 3 unkeyed entities give lists of size 2
     * and 3, which are updated and then inserted inside one outer transaction. An empty iterable
     * does nothing.
     */
    fun saveAll(entities: Iterable<T>) {
        var numberOfKeyedEntities = 0
        var numberOfUnKeyedEntities = 0
        for (entity in entities) {
            if (hasKey(entity)) {
                numberOfKeyedEntities++
            } else {
                numberOfUnKeyedEntities++
            }
        }
        if (numberOfKeyedEntities > 0 && numberOfUnKeyedEntities > 0) { // some entities have keys others not
            val entitiesWithKeys = ArrayList<T>(numberOfKeyedEntities)
            val entitiesWithoutKeys = ArrayList<T>(numberOfUnKeyedEntities)
            for (entity in entities) {
                if (hasKey(entity)) {
                    entitiesWithKeys.add(entity)
                } else {
                    entitiesWithoutKeys.add(entity)
                }
            }
            // updateAll and insertAll each begin their own transaction inside this outer one.
            database.beginTransaction()
            try {
                updateAll(entitiesWithKeys)
                insertAll(entitiesWithoutKeys)
                database.setTransactionSuccessful()

            } finally {
                database.endTransaction()
            }
        } else if (numberOfUnKeyedEntities > 0) { // only need to insert
            // When every entity lacks a key, the original iterable is passed through without
            // copying.
            insertAll(entities)
        } else if (numberOfKeyedEntities > 0) { // only need to update
            updateAll(entities)
        }
    }

    /**
     * Returns a new list and leaves the cursor open. Entities for which readEntity returns null
     * are left out.
     */
    protected fun readList(cursor: Cursor): List<T> {
        val resultCount = cursor.count
        if (resultCount == 0) {
            return ArrayList()
        }
        val result: MutableList<T> = ArrayList(resultCount)
        var windowedCursor: Cursor = cursor
        var dataWindow: CursorWindow? = null
        val useWindow: Boolean
        // The window is used only when it holds every row. For example, 50 results with a 50-row
        // window are read through WindowCursor, while a 30-row window falls back to the cursor
        // itself.
        if (cursor is CrossProcessCursor) {
            val crossProcessCursor = cursor as CrossProcessCursor
            dataWindow = crossProcessCursor.window
            if (dataWindow != null) {
                if (dataWindow.numRows == resultCount) {
                    windowedCursor = WindowCursor(dataWindow)
                    useWindow = true
                } else {
                    // Window can be incomplete, then fall back on the regular cursor
                    DaoLogger.INSTANCE.debug("Window vs. result size: " + dataWindow
                        .numRows + "/" + resultCount)
                    useWindow = false
                }
            } else {
                useWindow = false
            }
        } else {
            useWindow = false
        }
        if (windowedCursor.moveToFirst()) {
            // The scope stays locked for the whole read and is sized for resultCount, so the loops
            // call readEntity with lock=false.
            if (identityScope != null) {
                identityScope.lock()
                identityScope.reserveRoom(resultCount)
            }
            try {
                // The plain loop is used when the whole result is in the window, when there is no
                // window, or when there is no scope. readWindow is used only when a partial window
                // and a scope both exist.
                if (useWindow || dataWindow == null || identityScope == null) {
                    do {
                        val entity = readEntity(windowedCursor, 0, false)
                        if (entity != null) {
                            result.add(entity)
                        }
                    } while (windowedCursor.moveToNext())
                } else {
                    readWindow(windowedCursor, dataWindow, result)
                }
            } finally {
                identityScope?.unlock()
            }
        }
        return result
    }

    /**
     * Reads through the cursor window by window. endPos is the absolute position just past the
     * current window, for example 30 for a window starting at 0 with 30 rows. On reaching it,
     * nextWindow moves the cursor and supplies the next window; the loop returns when no row is
     * left.
     */
    private fun readWindow(windowedCursor: Cursor, dataWindow: CursorWindow, result: MutableList<T>) {
        var endPos = dataWindow.startPosition + dataWindow.numRows
        var localPos = 0
        while (true) {
            val entity = readEntity(windowedCursor, 0, false)
            if (entity != null) {
                result.add(entity)
            }
            if (++localPos >= endPos) {
                // Request the next window
                val nextWindow = nextWindow(windowedCursor) ?: return
                endPos = nextWindow.startPosition + nextWindow.numRows
            } else if (!windowedCursor.moveToNext()) {
                return
            }
            localPos++
        }
    }

    /**
     * Relocking in finally keeps the lock balanced with readList's final unlock, even if
     * moveToNext throws. Returns null when there is no next row, which ends readWindow.
     */
    private fun nextWindow(windowedCursor: Cursor): CursorWindow? {
        // The identity scope stays unlocked while the cursor moves on to the next window
        identityScope!!.unlock()
        var window: CursorWindow? = null
        try {
            if (windowedCursor.moveToNext()) {
                // The cast holds because this path is only reached when readList found the cursor
                // to be a CrossProcessCursor.
                val crossProcessCursor = windowedCursor as CrossProcessCursor
                window = crossProcessCursor.window
            }
        } finally {
            identityScope.lock()
        }
        return window
    }

    /**
     * A non-zero offset means the entity is read as one part of a wider joined row, so a null key
     * there returns null. At offset 0 a key is assumed. A cached entity is returned as is, without
     * reading the row's other columns.
     */
    fun readEntity(cursor: Cursor, offset: Int, lock: Boolean): T? {
        val keyLong : Long
        val key : K?
        var entity : T? = null
        // Long-keyed scope: the key column is pkOffset plus offset, so pkOffset 0 with offset 5
        // reads column 5.
        return if (identityScopeLong != null) {
            if (offset != 0) {
                if (cursor.isNull(pkOffset + offset)) {
                    return null
                }
            }
            keyLong = cursor.getLong(pkOffset + offset)
            entity = if (lock) {
                identityScopeLong.get(keyLong)
            } else {
                identityScopeLong.getNoLock(keyLong)
            }
            if (entity != null) {
                entity
            } else {
                // On a cache miss the row is built, passed to onAttach and cached under the long
                // key.
                entity = readRow(cursor, offset)
                onAttach(entity)
                if (lock) {
                    identityScopeLong.put(keyLong, entity)
                } else {
                    identityScopeLong.putNoLock(keyLong, entity)
                }
                entity
            }
        } else if (identityScope != null) {
            // Generic scope: a null key at offset 0 skips the lookup, and attachEntity then calls
            // onAttach without caching.
            key = readKeyAt(cursor, offset)
            if (offset != 0) {
                if (key == null) {
                    return null
                }
            }
            if (key != null) {
                entity = if (lock) {
                    identityScope.get(key)
                } else {
                    identityScope.getNoLock(key)
                }
            }
            if (entity != null) {
                entity
            } else {
                entity = readRow(cursor, offset)
                attachEntity(key, entity, lock)
                entity
            }
        } else {
            // Without a scope, every call builds a new entity instance.
            if (offset != 0) {
                if (readKeyAt(cursor, offset) == null) {
                    return null
                }
            }
            entity = readRow(cursor, offset)
            onAttach(entity)
            entity
        }
    }

    fun rxDeleteAll(): Chain<Any?, Unit> =
        Chain<Any?, Unit>({ _, _ ->
            deleteAll()
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Not wrapped in a transaction. Empties the whole identity scope and sends a ClearEvent even
     * if the table was already empty.
     */
    fun deleteAll() {
        database.execSQL("DELETE FROM '" + config.tableName + "'")
        identityScope?.clear()
        observers.dispatch(DaoObserver.ClearEvent())
    }

    fun rxDelete(): Chain<T, Int> =
        Chain({ _, car ->
            delete(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Deletes the given entity from the database.
     *
     * @param entity The object to be removed from the persistence layer
     */
    fun delete(entity: T): Int {
        // getKey throws if the entity has no key. deleteByKey checks the single primary key again.
        assertSinglePk()
        val key = getKey(entity)
        return deleteByKey(key)
    }


    /**
     * Deletes an entity with the given PK from the database.
     *
     * @param key primary key value
     */
    fun deleteByKey(key: K): Int {
        // Chooses between the existing transaction and a new one in the same way as
        // insertAndNotify. The key is removed from the scope even when no row matched, but the
        // event is sent only when count is above 0.
        assertSinglePk()
        val stmt: Statement = statements.deleteStatement
        var count = 0
        if (database.isDbLockedByCurrentThread()) {
            synchronized(stmt) {
                count = bindAndExeDelete(key, stmt)
            }
        } else {
            database.beginTransaction()
            try {
                synchronized(stmt) {
                    count = bindAndExeDelete(key, stmt)
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        identityScope?.remove(key)
        if (count > 0) {
            observers.dispatch(DaoObserver.DeleteEvent(listOf(key)))
        }
        return count
    }

    /**
     * Binds parameter 1 as a long for Long keys and as text from toString for any other key; a
     * null key throws before execution. Returns the number of affected rows.
     */
    private fun bindAndExeDelete(key: K, stmt: Statement): Int {
        if (key is Long) {
            stmt.bindLong(1, key)
        } else if (key != null) {
            stmt.bindString(1, key.toString())
        } else {
            throw DaoException("Cannot delete entity, key is null")
        }
        return stmt.executeUpdateDelete()
    }

    /**
     * Entities are processed first, then keys, all in one transaction, and count sums the affected
     * rows. lockedKeys holds every key tried, while deletedKeys holds only those that matched. For
     * example, keys 1, 2 and 3 with only 2 present give count 1, remove all three from the scope,
     * and send an event carrying [2].
     */
    private fun deleteInTransaction(entities: Iterable<T>?, keys: Iterable<K>?): Int {
        assertSinglePk()
        val stmt = statements.deleteStatement
        var lockedKeys: ArrayList<K>? = null
        val deletedKeys = ArrayList<K>()
        database.beginTransaction()
        var count = 0
        try {
            synchronized(stmt) {

                if (identityScope != null) {
                    identityScope.lock()
                    lockedKeys = ArrayList<K>()
                }
                try {
                    if (entities != null) {
                        for (entity in entities) {
                            val key = getKey(entity)
                            val rows = bindAndExeDelete(key, stmt)
                            if (rows > 0) {
                                deletedKeys.add(key)
                                count += rows
                            }
                            lockedKeys?.add(key)
                        }
                    }
                    if (keys != null) {
                        for (key in keys) {
                            val rows = bindAndExeDelete(key, stmt)
                            if (rows > 0) {
                                deletedKeys.add(key)
                                count += rows
                            }
                            lockedKeys?.add(key)
                        }
                    }
                } finally {
                    identityScope?.unlock()
                }
            }
            database.setTransactionSuccessful()
            // Scope removal comes after setTransactionSuccessful and before endTransaction. It is
            // skipped if any delete threw.
            if (lockedKeys != null && identityScope != null) {
                identityScope.removeAll(lockedKeys!!)
            }
        } finally {
            database.endTransaction()
        }
        if (!deletedKeys.isEmpty()) {
            observers.dispatch(DaoObserver.DeleteEvent(deletedKeys))
        }
        return count
    }

    fun rxDeleteEntities(): Chain<Iterable<T>, Int> =
        Chain({ _, car ->
            deleteEntities(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Deletes by each entity's key. An entity without a key throws from getKey.
     */
    fun deleteEntities(entities: Iterable<T>) : Int =
        deleteInTransaction(entities, null)

    fun rxRefresh(): Chain<T, Unit> =
        Chain({ _, car ->
            refresh(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Reloads given entity from database.
     *
     * @param entity entity to refresh. If the entity does not exist in the database anymore, a [DaoException] is thrown.
     */
    fun refresh(entity: T) {
        // Runs selectByKeySql with the key's text as the only argument. Zero rows or more than one
        // row throw. Otherwise the entity's fields are overwritten in place from column 0 and the
        // entity is cached again. `use` closes the cursor on every path.
        assertSinglePk()
        val key = getKey(entity)
        val sql = statements.selectByKeySql
        val keyArray = arrayOf(key.toString())
        database.rawQuery(sql, keyArray).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw DaoException("Entity does not exist in the database anymore: " + entity?.javaClass + " with key " + key)
            }
            if (!cursor.isLast) {
                throw DaoException("Expected unique result, but count was " + cursor.count)
            }
            updateEntityFromCursor(cursor, entity, 0)
            attachEntity(key, entity, true)
        }
    }

    fun rxUpdate(): Chain<T, Int> =
        Chain({ _, car ->
            update(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Updates the given entity in the database. The entity must already exist in the database,
     * because its primary key is used to identify it within the database.
     *
     * @param entity The object to be updated in the persistence layer
     */
    fun update(entity: T): Int {
        // Returns the number of rows changed. lock=true because no scope lock is held here, and
        // the event is sent only when count is above 0.
        assertSinglePk()
        val stmt = statements.updateStatement
        var count: Int
        if (database.isDbLockedByCurrentThread()) {
            synchronized(stmt) {
                if (isSQLiteDatabase) {
                    val stmt1 = stmt.rawStatement as SQLiteStatement
                    count = updateEntity(entity, stmt1, true)

                } else {
                    count = updateEntity(entity, stmt, true)

                }
            }
        } else {
            database.beginTransaction()
            try {
                synchronized(stmt) {
                    count = updateEntity(entity, stmt, true)

                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        if (count > 0) {
            observers.dispatch(DaoObserver.UpdateEvent(listOf(entity)))
        }
        return count
    }

    fun queryBuilder(): QueryBuilder<T> =
        QueryBuilder.create(this)

    /**
     * Binds the column values, then the key just after them; with 4 columns, for example, the key
     * goes to parameter 5. The entity is cached even when 0 rows matched. A null key throws before
     * the statement runs.
     */
    protected fun updateEntity(entity: T, stmt: Statement, lock: Boolean): Int {
        bindValues(stmt, entity)
        // The key is bound after all column values
        val index = config.allColumns.size + 1
        val key = getPrimaryKey(entity)
        if (key is Long) {
            stmt.bindLong(index, key)
        } else if (key != null) {
            stmt.bindString(index, key.toString())
        } else {
            throw DaoException("Cannot update entity without key - was it inserted before?")
        }
        val rows = stmt.executeUpdateDelete()
        attachEntity(key, entity, lock)
        return rows
    }

    /**
     * Same steps as the Statement overload, but on the raw SQLiteStatement.
     */
    protected fun updateEntity(entity: T, stmt: SQLiteStatement, lock: Boolean): Int {
        bindValues(stmt, entity)
        // The key is bound after all column values
        val index = config.allColumns.size + 1
        val key = getPrimaryKey(entity)
        if (key is Long) {
            stmt.bindLong(index, key)
        } else if (key != null) {
            stmt.bindString(index, key.toString())
        } else {
            throw DaoException("Cannot update entity without key - was it inserted before?")
        }
        val rows = stmt.executeUpdateDelete()
        attachEntity(key, entity, lock)
        return rows
    }

    /**
     * onAttach always runs, but caching needs both a scope and a non-null key. putNoLock is for
     * callers that already hold the scope lock.
     */
    protected fun attachEntity(key: K?, entity: T, lock: Boolean) {
        onAttach(entity)
        if (identityScope != null && key != null) {
            if (lock) {
                identityScope.put(key, entity)
            } else {
                identityScope.putNoLock(key, entity)
            }
        }
    }

    fun rxUpdateAll(): Chain<Iterable<T>, Unit> =
        Chain({ _, car ->
            updateAll(car)
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * One transaction covers all the updates. The first RuntimeException is kept so that a failing
     * endTransaction cannot hide it: that failure is rethrown only if nothing failed earlier, and
     * is otherwise logged. Entities that matched no row are cached but left out of the event.
     */
    fun updateAll(entities: Iterable<T>) {
        val stmt = statements.updateStatement
        var exception: RuntimeException? = null

        val lockedEntities = ArrayList<T>()
        database.beginTransaction()
        try {
            synchronized(stmt) {
                identityScope?.lock()
                try {
                    if (isSQLiteDatabase) {
                        val rawStmt = stmt.rawStatement as SQLiteStatement
                        for (entity in entities) {
                            val rows = updateEntity(entity, rawStmt, false)
                            if (rows > 0) {
                                lockedEntities.add(entity)
                            }
                        }

                    } else {
                        for (entity in entities) {
                            val rows = updateEntity(entity, stmt, false)
                            if (rows > 0) {
                                lockedEntities.add(entity)
                            }
                        }

                    }
                } finally {
                    identityScope?.unlock()
                }
            }
            database.setTransactionSuccessful()
        } catch (e: RuntimeException) {
            exception = e
        } finally {
            try {
                database.endTransaction()
            } catch (e: RuntimeException) {
                if (exception == null) {
                    throw e
                } else {
                    DaoLogger.INSTANCE.warnWithCause(
                        "Could not end transaction (rethrowing initial exception)", e)
                }
            }

        }
        // Rethrown only after the transaction has ended, so no event is sent for a failed batch.
        exception?.let { throw it }
        if (!lockedEntities.isEmpty()) {
            observers.dispatch(DaoObserver.UpdateEvent(lockedEntities))
        }
    }

    /**
     * Tables with no primary key or a composite one are rejected; for example, two pkColumns throw
     * with the table name in the message.
     */
    protected fun assertSinglePk() {
        if (config.pkColumns.size != 1) {
            throw DaoException(this.toString() +
                    " (" + config.tableName + ") does not have a single-column primary key")
        }
    }

    fun rxCount(): Chain<Any?, Long> =
        Chain<Any?, Long>({ _, _ ->
            count()
        })
            .configure {
                it.setMsgCode(session.sessionId)
                it.setMsgType(ExecutionMode.ALONE_EXECUTE)
            }
            .onMain()

    /**
     * Runs the count statement with no synchronization or transaction.
     */
    fun count(): Long =
        statements.countStatement.simpleQueryForLong()

    /**
     * A missing key raises NullPointerException when the entity itself is null, and DaoException
     * otherwise.
     */
    protected fun getKey(entity: T?): K {
        val key = getPrimaryKey(entity)
        if (key != null) {
            return key
        } else {
            throw if (entity == null) {
                NullPointerException("Entity may not be null")
            } else {
                DaoException("Entity has no key")
            }
        }
    }

    protected fun registerObserver(observer: FlowObserver<DaoEvents.Event, *>) {
        observers.observe(observer)
    }

    protected fun unregisterObserver(observer: FlowObserver<DaoEvents.Event, *>) {
        observers.removeObserver(observer)
    }

    /**
     * readEntity treats a null result at a non-zero offset as the absence of that joined row.
     */
    abstract fun readKeyAt(cursor: Cursor, offset: Int) : K?

    abstract fun shouldSetKeyOnInsert() : Boolean

    /**
     * Called only with a row id other than -1, and must return the key that attachEntity caches.
     */
    protected abstract fun updateKeyAfterInsert(entity: T, rowId: Long) : K

    /**
     * Used by refresh to overwrite an existing instance instead of building a new one.
     */
    protected abstract fun updateEntityFromCursor(cursor: Cursor, entity: T, offset: Int)

    /**
     * Used by insertRow, insertInTransaction and updateAll when isSQLiteDatabase is true.
     */
    protected abstract fun bindValues(stmt: SQLiteStatement, entity: T?)

    protected abstract fun bindValues(stmt: Statement, entity: T?)

    /**
     * Builds a new entity from the columns starting at offset; readEntity calls it only after a
     * cache miss.
     */
    abstract fun readRow(cursor: Cursor, offset: Int): T

    /**
     * Default does nothing. It runs on every read cache miss, on each keyed insert, and on every
     * update, refresh or attach.
     */
    protected open fun onAttach(entity: T?) = Unit

    /**
     * May receive null, as getKey passes its argument through unchecked.
     */
    abstract fun getPrimaryKey(entity: T?) : K?

    protected abstract fun hasKey(entity: T?) : Boolean

}
