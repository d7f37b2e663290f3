/*
 * Stores saved website logins in a SQLite table keyed by sign-on realm. open returns at once, and
 * initialization sets a flag and wakes waiters under a shared lock. Each read or write first
 * blocks in waitForInit, then does nothing when no database could be opened. A database whose
 * version is not 2 gets the tb_login table and loses any older login table in one transaction.
 * Because signon_realm is unique with ON CONFLICT REPLACE, saving a realm again replaces its row.
 */
package com.syrenor.spn.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syrenor.base.AppLog;

public class LoginAuthDatabase {
    private static final String[] ID_PROJECTION = new String[]{"_id"};
    private final Object lock = new Object();
    /**
     * Set once the open attempt ends, even if it failed, so waiters are released rather than left
     * blocked.
     */
    private boolean initialized;
    /**
     * Stays null when opening failed, and waitForInit then returns false.
     */
    private SQLiteDatabase database;

    private LoginAuthDatabase() {
    }

    // Opens the database on a background thread; callers block in waitForInit until it is ready
    public static LoginAuthDatabase open(Context context,String dbName) {
        final LoginAuthDatabase instance = new LoginAuthDatabase();
        new Thread() {
            @Override
            public void run() {
                instance.initAsync(context,dbName);
            }
        }.start();
        return instance;
    }

    private void initAsync(Context context,String dbName) {
        synchronized(this.lock) {
            // Skips a second initialization if one has already completed.
            if (!this.initialized) {
                try {
                    this.openAndMigrate(context, dbName);
                } finally {
                    this.initialized = true;
                    this.lock.notifyAll();
                }
            }
        }
    }

    private void openAndMigrate(Context context, String dbName) {
        try {
            this.database = context.openOrCreateDatabase(dbName, 0, (SQLiteDatabase.CursorFactory)null);
        } catch (SQLiteException e) {
            // A database that cannot be opened is deleted and created again, losing its rows; if
            // the delete fails, database stays null.
            if (context.deleteDatabase(dbName)) {
                this.database = context.openOrCreateDatabase(dbName, 0, (SQLiteDatabase.CursorFactory)null);
            }
        }

        if (this.database == null) {
            AppLog.e("LoginAuthDatabase", "Unable to open or create " + dbName);
        } else if (this.database.getVersion() != 2) {
            this.database.beginTransactionNonExclusive();

            try {
                this.createTable();
                this.database.execSQL("DROP TABLE IF EXISTS login");
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }

        }
    }

    private void createTable() {
        // At most one row per realm: inserting an existing realm deletes the old row and adds the
        // new one.
        this.database.execSQL("CREATE TABLE tb_login (_id INTEGER PRIMARY KEY, signon_realm TEXT, origin TEXT, action TEXT, username_value TEXT, password_value TEXT, UNIQUE (signon_realm) ON CONFLICT REPLACE);");
        this.database.setVersion(2);
    }

    private boolean waitForInit() {
        synchronized(this.lock) {
            // Loops until the flag is set; an interrupt is logged and waiting resumes.
            while(!this.initialized) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    AppLog.e("LoginAuthDatabase", "Caught exception while checking initialization", e);
                }
            }
        }

        return this.database != null;
    }

    /**
     * Null items, invalid items (empty realm, username or password) and an unopened database are
     * skipped without error.
     */
    public void saveItem(LoginAuthItem item) {
        if (item != null) {
            if (item.isValid()) {
                if (this.waitForInit()) {
                    ContentValues values = new ContentValues();
                    values.put("signon_realm", item.signonRealm);
                    values.put("origin", item.mOrigin);
                    values.put("action", item.action);
                    values.put("username_value", item.username);
                    values.put("password_value", item.password);
                    this.database.insert("tb_login", "signon_realm", values);
                }
            }
        }

    }

    public LoginAuthItem findByRealm(String realm) {
        Cursor cursor = null;
        LoginAuthItem item = null;
        if (realm != null) {
            if (this.waitForInit()) {
                String[] projection = new String[]{"signon_realm", "username_value", "password_value"};

                try {
                    // Only realm, username and password are read back; origin and action keep the
                    // empty strings from the default constructor.
                    cursor = this.database.query("tb_login", projection, "(signon_realm == ?)", new String[]{realm}, (String)null, (String)null, (String)null);
                    if (cursor.moveToFirst()) {
                        LoginAuthItem found = new LoginAuthItem();
                        found.signonRealm = cursor.getString(cursor.getColumnIndex("signon_realm"));
                        found.username = cursor.getString(cursor.getColumnIndex("username_value"));
                        found.password = cursor.getString(cursor.getColumnIndex("password_value"));
                        item = found;
                    }
                } catch (IllegalStateException e) {
                    AppLog.e("LoginAuthDatabase", "getLoginAuthItem", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }

                return item;
            }
        }

        // A null realm or an unopened database yields null.
        return null;
    }

    public void clearAll() {
        if (this.waitForInit()) {
            try {
                // Deletes every row; an SQL error is logged rather than thrown.
                this.database.delete("tb_login", (String)null, (String[])null);
            } catch (SQLiteException e) {
                AppLog.e("LoginAuthDatabase", "exception : ", e);
            }

        }
    }
}
