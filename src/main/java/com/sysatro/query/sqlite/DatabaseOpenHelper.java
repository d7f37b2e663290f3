/*
 * Extends SQLiteOpenHelper so that subclasses handle create, upgrade, downgrade and open through
 * the Database interface. Each platform callback wraps the SQLiteDatabase it receives in a new
 * AndroidDatabase and forwards it to an empty onDatabase* hook that a subclass overrides.
 * getDatabase opens the writable database, running any needed create or version-change step first,
 * and returns it wrapped the same way.
 */
package com.sysatro.query.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private boolean initialized;

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
        this.version = version;
        initialized = true;
    }

    /**
     * getWritableDatabase runs onCreate, onUpgrade or onDowngrade as needed, then onOpen, all
     * before it returns. Each call produces a fresh wrapper around the same database.
     */
    public final Database getDatabase() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        return wrap(writableDatabase);
    }

    /**
     * A null factory makes SQLiteOpenHelper use the default cursor factory.
     */
    public DatabaseOpenHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    protected final Database wrap(SQLiteDatabase sqLiteDatabase) {
        return new AndroidDatabase(sqLiteDatabase);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onDatabaseCreate(wrap(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseUpgrade(wrap(db), oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's own onDowngrade throws. Here the downgrade goes to an empty hook
        // instead, so without an override a lower version opens with no change.
        onDatabaseDowngrade(wrap(db), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        onDatabaseOpen(wrap(db));
    }

    /**
     * Does nothing by default, so a version bump without an override leaves the schema untouched.
     */
    public void onDatabaseUpgrade(Database db, int oldVersion, int newVersion) {
    }

    public void onDatabaseDowngrade(Database db, int oldVersion, int newVersion) {
    }

    public void onDatabaseCreate(Database db) {
    }

    public void onDatabaseOpen(Database db) {
    }
}
