/*
 * Base for dao roots: keeps the database and a table id, and leaves creating a DaoManager session
 * to subclasses through newSession.
 */
package com.sysatro.dao;

import kotlin.jvm.internal.Intrinsics;

import com.sysatro.query.sqlite.Database;

public abstract class DaoBase {
    private final Database database;
    private final int tableId;

    public DaoBase(Database database, int tableId) {
        Intrinsics.checkParameterIsNotNull(database, "database");
        this.database = database;
        this.tableId = tableId;
    }

    public final Database getDatabase() {
        return database;
    }

    public abstract DaoManager newSession();
}
