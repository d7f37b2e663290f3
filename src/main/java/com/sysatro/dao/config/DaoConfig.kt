/*
 * Holds per-table metadata for a DAO: the database, the table name, the column names split into
 * key and non-key lists, the prepared TableStatements, and the key property when there is exactly
 * one key column. The public constructor derives all of these from the Column array and wraps any
 * failure in a DaoException. copy and clone share every derived value with a new instance. The new
 * instance starts with the identity scope and the listener, name-getter and filter callbacks
 * unset. initIdentityScope then picks the identity scope kind based on whether the key is numeric.
 */
package com.sysatro.dao.config

import com.sysatro.dao.Column
import com.sysatro.dao.DaoException
import com.sysatro.query.sqlite.Database
import com.sysatro.dao.identityscope.IdentityScope
import com.sysatro.dao.identityscope.IdentityScopeObjects
import com.sysatro.dao.identityscope.IdentityScopeSession
import com.sysatro.dao.identityscope.IdentityScopeType

class DaoConfig:Cloneable{
    val database: Database
    val tableName: String
    val properties: Array<Column>
    val allColumns: Array<String>
    private val nonPkColumns: Array<String>
    val pkColumns: Array<String>
    val pkProperty: Column?

    val statements: TableStatements

    private val pkIsNumeric: Boolean

    var identityScope: IdentityScope<*,*>?=null
        private set

    var modifiedListener: ((database: Database, eventData: Boolean) -> Unit)? = null

    var columnNameGetter: ((column: Column) -> String?)? = null

    var propertyFilter: ((column: Column) -> Boolean)? = null

    constructor(db: Database, tableName: String, properties: Array<Column>){
        this.database = db
        try {
            this.tableName = tableName
            this.properties = properties
            val nonPkColumnsList = mutableListOf<String>()
            var pkColumnsList = mutableListOf<String>()
            var lastPkProperty:Column?=null
            // Columns with isNullable set are collected as key columns and the rest as non-key
            // columns; allColumns keeps the original order. Example: [id nullable, name not
            // nullable] gives pkColumns [id], nonPkColumns [name] and allColumns [id, name].
            allColumns = properties.map {
                val name = it.columnName
                if (it.isNullable){
                    pkColumnsList.add(name)
                    lastPkProperty = it
                }else{
                    nonPkColumnsList.add(name)
                }
                name
            }.toTypedArray()
            nonPkColumns = nonPkColumnsList.toTypedArray()
            pkColumns = pkColumnsList.toTypedArray()
            // A single-column key is tracked as the key property
            pkProperty = if(pkColumns.size==1) lastPkProperty else null
            statements = TableStatements(db,tableName,allColumns,pkColumns)
            // Only the primitive long, int, short and byte classes count as numeric; any other
            // type gives false.
            pkIsNumeric = pkProperty?.let {
                val type = it.type
                type == Long::class.javaPrimitiveType || type == Long::class.javaPrimitiveType ||
                        type == Int::class.javaPrimitiveType || type == Int::class.javaPrimitiveType ||
                        type == Short::class.javaPrimitiveType || type == Short::class.javaPrimitiveType ||
                        type == Byte::class.javaPrimitiveType || type == Byte::class.javaPrimitiveType
            }?:false
        }catch (e:Exception){
            throw DaoException("Could not init DAOConfig",e)
        }
    }

    /**
     * Assigns the same array and statement references instead of copying them. No try block is
     * needed because nothing is recomputed.
     */
    private constructor(source:DaoConfig){
        database = source.database
        tableName = source.tableName
        properties = source.properties
        allColumns = source.allColumns
        nonPkColumns = source.nonPkColumns
        pkColumns = source.pkColumns
        pkProperty = source.pkProperty
        statements = source.statements
        pkIsNumeric = source.pkIsNumeric
    }

    public override fun clone(): Any = copy()

    fun copy(): DaoConfig {
        return DaoConfig(this);
    }

    fun initIdentityScope(type: IdentityScopeType){
        when(type){
            IdentityScopeType.None->identityScope = null
             IdentityScopeType.Session->{
                 // Example: a single primitive int key gets IdentityScopeSession, while a String
                 // key or a composite key gets IdentityScopeObjects.
                 identityScope = if (pkIsNumeric) {
                     IdentityScopeSession<Any, Any>();
                 } else {
                     IdentityScopeObjects<Any, Any>();
                 }
             }
            else -> throw IllegalArgumentException("Unsupported type: $type");
        }
    }
}
