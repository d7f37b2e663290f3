/*
 * Adapts Android's SQLiteDatabase to the Database interface by forwarding each call unchanged.
 * compileStatement also wraps the compiled SQLiteStatement in an AndroidStatement, so callers see
 * only the Statement interface. getRawDatabase hands out the wrapped object for code that needs
 * the platform API directly.
 */
package com.sysatro.query.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class AndroidDatabase implements Database {
    private final SQLiteDatabase sqLiteDatabase;

    /**
     * Not null-checked; a null database surfaces as a NullPointerException on the first forwarded
     * call.
     */
    public AndroidDatabase(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return sqLiteDatabase.isDbLockedByCurrentThread();
    }

    @Override
    public Object getRawDatabase() {
        return sqLiteDatabase;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return sqLiteDatabase.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * On Android, a transaction commits at endTransaction only if setTransactionSuccessful was
     * called first; otherwise it rolls back.
     */
    @Override
    public void beginTransaction() {
        sqLiteDatabase.beginTransaction();
    }

    @Override
    public void endTransaction() {
        sqLiteDatabase.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        sqLiteDatabase.setTransactionSuccessful();
    }

    @Override
    public void execSQL(String sql, String[] bindArgs) {
        sqLiteDatabase.execSQL(sql, bindArgs);
    }

    @Override
    public Statement compileStatement(String sql) {
        // Each call compiles a new statement, and the caller must close the returned wrapper to
        // release it.
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        return new AndroidStatement(statement);
    }
}
