/*
 * Collects conditions, ordering, limit and offset, and turns them into SQL on top of the DAO's
 * select-all text, whose table alias is T. Each run method builds the SQL afresh and fills an
 * argument list in the same order as its ? slots. It then hands the raw query to the DAO to load
 * entities, or reads a single count. The rx variants wrap the same blocking calls in Chain steps
 * configured with the session id.
 */
package com.sysatro.dao.query

import com.sysatro.busy.ScheduledTask.ExecutionMode
import com.sysatro.chain.Chain
import com.sysatro.dao.AbstractDao
import com.sysatro.dao.Column
import com.sysatro.dao.DaoLogger

/**
 * Builds a SELECT over one DAO's table: conditions joined with AND, order, limit and offset.
 * Values, limit and offset are bound as parameters.
 */
class QueryBuilder<T>(private val dao: AbstractDao<T, *>) {

    private val conditions = ArrayList<Expression>()
    private val orderBy = ArrayList<String>()
    private var limit: Int? = null
    private var offset: Int? = null

    /**
     * Each condition is stored separately and joined to the others with AND when the SQL is built.
     */
    fun where(condition: Expression, vararg more: Expression): QueryBuilder<T> {
        conditions.add(condition)
        conditions.addAll(more)
        return this
    }

    /**
     * The OR group becomes one stored condition in parentheses; for = comparisons,
     * where(a).whereOr(b, c) gives WHERE T."a"=? AND (T."b"=? OR T."c"=?).
     */
    fun whereOr(first: Expression, second: Expression, vararg more: Expression): QueryBuilder<T> {
        conditions.add(Expression.Combined(" OR ", first, second, *more))
        return this
    }

    fun orderAsc(vararg columns: Column): QueryBuilder<T> = order(columns, " ASC")

    fun orderDesc(vararg columns: Column): QueryBuilder<T> = order(columns, " DESC")

    private fun order(columns: Array<out Column>, direction: String): QueryBuilder<T> {
        for (column in columns) {
            // Columns are always qualified with T and sorted in call order, across both ascending
            // and descending calls.
            orderBy.add("T.\"" + column.columnName + "\"" + direction)
        }
        return this
    }

    fun limit(limit: Int): QueryBuilder<T> {
        this.limit = limit
        return this
    }

    fun offset(offset: Int): QueryBuilder<T> {
        this.offset = offset
        return this
    }

    fun list(): List<T> {
        val args = ArrayList<Any?>()
        val sql = selectSql(args)
        return dao.loadAll(dao.database.rawQuery(sql, toArgs(sql, args)))
    }

    fun unique(): T? {
        val args = ArrayList<Any?>()
        val sql = selectSql(args)
        return dao.loadUnique(dao.database.rawQuery(sql, toArgs(sql, args)))
    }

    fun count(): Long {
        val args = ArrayList<Any?>()
        val sb = StringBuilder("SELECT COUNT(*) FROM \"").append(dao.tablename).append("\" T")
        appendWhere(sb, args)
        val sql = sb.toString()
        // use closes the cursor, and the count is 0 if the cursor has no first row.
        dao.database.rawQuery(sql, toArgs(sql, args)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /** The list query as a chain step, run in the session's queue like the DAO's own rx calls. */
    fun build(): Chain<Any?, List<T>> = rxList()

    fun rxList(): Chain<Any?, List<T>> = inSession(Chain<Any?, List<T>>({ _, _ -> list() }))

    fun rxUnique(): Chain<Any?, T?> = inSession(Chain<Any?, T?>({ _, _ -> unique() }))

    fun rxCount(): Chain<Any?, Long> = inSession(Chain<Any?, Long>({ _, _ -> count() }))

    private fun <R> inSession(chain: Chain<Any?, R>): Chain<Any?, R> =
        chain.configure {
            it.setMsgCode(dao.session.sessionId)
            it.setMsgType(ExecutionMode.ALONE_EXECUTE)
        }.onMain()

    private fun selectSql(args: MutableList<Any?>): String {
        val sb = StringBuilder(dao.statements.selectAll)
        appendWhere(sb, args)
        if (orderBy.isNotEmpty()) {
            sb.append(" ORDER BY ").append(orderBy.joinToString(","))
        }
        // Values are appended in slot order: condition values first, then limit, then offset,
        // which matches LIMIT ? OFFSET ?.
        if (limit != null) {
            sb.append(" LIMIT ?")
            args.add(limit)
        }
        if (offset != null) {
            // An offset without a limit is rejected only here, when a list or unique query is
            // built, not when offset() is called; count() ignores both.
            if (limit == null) {
                throw IllegalStateException("Offset cannot be set without limit")
            }
            sb.append(" OFFSET ?")
            args.add(offset)
        }
        return sb.toString()
    }

    private fun appendWhere(sb: StringBuilder, args: MutableList<Any?>) {
        if (conditions.isEmpty()) {
            return
        }
        sb.append(" WHERE ")
        conditions.forEachIndexed { index, condition ->
            if (index > 0) {
                sb.append(" AND ")
            }
            condition.appendTo(sb, "T")
            condition.appendValuesTo(args)
        }
    }

    private fun toArgs(sql: String, args: List<Any?>): Array<String?> {
        if (logSql) {
            DaoLogger.INSTANCE.debug("Built SQL for query: $sql")
        }
        if (logValues) {
            DaoLogger.INSTANCE.debug("Values for query: $args")
        }
        // Every argument is passed as its toString text, and a null value stays null.
        return Array(args.size) { args[it]?.toString() }
    }

    companion object {
        /**
         * These flags are shared by all builders, so turning either on logs every query built
         * afterwards.
         */
        var logSql = false
        var logValues = false

        fun <T> create(dao: AbstractDao<T, *>): QueryBuilder<T> = QueryBuilder(dao)
    }
}
