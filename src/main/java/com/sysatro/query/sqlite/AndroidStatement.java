/*
 * Forwards every Statement call one to one to an Android SQLiteStatement. Code written against
 * Statement can then bind parameters and execute without depending on the platform class.
 */
package com.sysatro.query.sqlite;

import android.database.sqlite.SQLiteStatement;

public final class AndroidStatement implements Statement {
    private final SQLiteStatement delegate;

    public AndroidStatement(SQLiteStatement delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getRawStatement() {
        return delegate;
    }

    @Override
    public int executeUpdateDelete() {
        // Returns the number of rows changed by the UPDATE or DELETE.
        return delegate.executeUpdateDelete();
    }

    @Override
    public long simpleQueryForLong() {
        // Returns the first column of the first result row as a long; Android throws
        // SQLiteDoneException when there is no row.
        return delegate.simpleQueryForLong();
    }

    /**
     * Returns the new row ID, or -1 if the insert failed.
     */
    @Override
    public long executeInsert() {
        return delegate.executeInsert();
    }

    /**
     * Bind indices start at 1, as in SQLite, and a bound value stays in place until it is rebound
     * or clearBindings runs.
     */
    @Override
    public void bindString(int index, String value) {
        delegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        delegate.bindBlob(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    @Override
    public void clearBindings() {
        delegate.clearBindings();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
