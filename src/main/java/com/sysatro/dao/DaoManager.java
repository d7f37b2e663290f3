/*
 * A dao session: binds a database to a session id drawn from ScheduledTask's id sequence, and maps
 * entity classes to their daos.
 */
package com.sysatro.dao;

import kotlin.jvm.internal.Intrinsics;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.query.sqlite.Database;

import java.util.HashMap;

public class DaoManager {
    private final Database database;
    private final int sessionId;
    private final HashMap<Class<?>, AbstractDao<?,?>> daoMap;

    public DaoManager(Database database) {
        Intrinsics.checkParameterIsNotNull(database, "database");
        this.database = database;
        sessionId = ScheduledTask.COMPANION.nextId();
        daoMap = new HashMap<Class<?>, AbstractDao<?, ?>>();
    }

    public final Database getDatabase() {
        return database;
    }

    public final int getSessionId() {
        return sessionId;
    }

    /**
     * Registering a second dao for the same entity class replaces the first.
     */
    protected final <T> void registerDao(Class<T> entityClass, AbstractDao<T,?> dao) {
        Intrinsics.checkParameterIsNotNull(entityClass, "entityClass");
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        daoMap.put(entityClass, dao);
    }
}
