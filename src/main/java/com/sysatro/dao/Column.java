/*
 * Describes one mapped table column (its index, Java type, property name, nullability and SQL
 * column name) and builds query conditions on it. Each condition method pairs this column with an
 * SQL fragment in an Expression.Comparison. Where the fragment has a "?" placeholder, the operand
 * is passed alongside it rather than written into the fragment text.
 */
package com.sysatro.dao;

import kotlin.jvm.internal.Intrinsics;

import com.sysatro.dao.query.Expression;

public final class Column {
    private final int index;

    private final Class<?> type;

    private final String name;
    private final boolean nullable;

    private final String columnName;

    /**
     * type, name and columnName are null-checked and throw before any field is set; index and
     * nullable take any value.
     */
    public Column(int index, Class<?> type, String name, boolean nullable, String columnName) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(columnName, "columnName");
        this.index = index;
        this.type = type;
        this.name = name;
        this.nullable = nullable;
        this.columnName = columnName;
    }

    public final int getIndex() {
        return this.index;
    }

    public final Class<?> getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isNullable() {
        return this.nullable;
    }

    public final String getColumnName() {
        return this.columnName;
    }

    /**
     * The only condition without an operand: the fragment has no placeholder and no value is
     * passed.
     */
    public final Expression isNotNull() {
        return new Expression.Comparison(this, " IS NOT NULL");
    }

    /**
     * The value must be non-null, because checkNotNullParameter throws on null; this method
     * therefore never yields a comparison against NULL.
     */
    public final Expression eq(Object value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return new Expression.Comparison(this, "=?", value);
    }

    public final Expression notEq(Object value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return new Expression.Comparison(this, "<>?", value);
    }

    /**
     * The leading space keeps the keyword apart from the text before it, as in " IS NOT NULL"; the
     * symbolic operators such as "=?" need none.
     */
    public final Expression like(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return new Expression.Comparison(this, " LIKE ?", value);
    }

    public final Expression lessThan(Object value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return new Expression.Comparison(this, "<?", value);
    }
}
