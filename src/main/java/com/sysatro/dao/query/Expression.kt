package com.sysatro.dao.query

import com.sysatro.dao.Column

/**
 * A WHERE condition. The SQL text names columns only; every value goes into a ? slot and is
 * bound as text, with booleans as 1 and 0.
 */
abstract class Expression {

    abstract fun appendTo(sb: StringBuilder, alias: String?)

    abstract fun appendValuesTo(values: MutableList<Any?>)

    infix fun and(other: Expression): Expression = Combined(" AND ", this, other)

    infix fun or(other: Expression): Expression = Combined(" OR ", this, other)

    /**
     * A column followed by an operator fragment such as "=?" or " IS NOT NULL", with one value
     * per ? in the fragment.
     */
    class Comparison(val column: Column, val op: String, vararg val values: Any?) : Expression() {

        override fun appendTo(sb: StringBuilder, alias: String?) {
            if (alias != null) {
                sb.append(alias).append('.')
            }
            sb.append('"').append(column.columnName).append('"').append(op)
        }

        override fun appendValuesTo(values: MutableList<Any?>) {
            for (value in this.values) {
                values.add(if (value is Boolean) (if (value) 1 else 0) else value)
            }
        }
    }

    class Combined(private val joiner: String, private val first: Expression, private vararg val more: Expression) : Expression() {

        override fun appendTo(sb: StringBuilder, alias: String?) {
            sb.append('(')
            first.appendTo(sb, alias)
            for (expression in more) {
                sb.append(joiner)
                expression.appendTo(sb, alias)
            }
            sb.append(')')
        }

        override fun appendValuesTo(values: MutableList<Any?>) {
            first.appendValuesTo(values)
            for (expression in more) {
                expression.appendValuesTo(values)
            }
        }
    }
}
