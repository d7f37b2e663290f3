/*
 * A platform-neutral view of a SQLite connection, covering transactions, raw queries, plain and
 * argument-bound execution, and statement compilation; AndroidDatabase implements it over
 * SQLiteDatabase.
 */
package com.sysatro.query.sqlite;

import android.database.Cursor;

public interface Database {
    // The wrapped platform database object
    Object getRawDatabase();

    void beginTransaction();

    void execSQL(String sql, String[] bindArgs);

    void endTransaction();

    void execSQL(String sql);

    /**
     * The caller owns the returned statement and closes it when done.
     */
    Statement compileStatement(String sql);

    boolean isDbLockedByCurrentThread();

    Cursor rawQuery(String sql, String[] selectionArgs);

    void setTransactionSuccessful();
}
