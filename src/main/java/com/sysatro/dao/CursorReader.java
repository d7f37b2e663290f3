/*
 * Turns database cursors into entities by delegating to a dao's loadAll for lists and loadUnique
 * for single rows, and records the session id of the dao's session at construction.
 */
package com.sysatro.dao;

import android.database.Cursor;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CursorReader<T> {
    private final AbstractDao<T, ?> dao;
    private final int sessionId;

    public CursorReader(AbstractDao<T, ?> dao) {
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        this.dao = dao;
        this.sessionId = dao.getSession().getSessionId();
    }

    public final List<T> readList(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        return dao.loadAll(cursor);
    }

    public final T readOne(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        return dao.loadUnique(cursor);
    }
}
