/*
 * Implements the empty FastResumeDao by keeping the RoomDatabase it is given; it runs no queries.
 */
package org.pridevex.libretorrent.core.storage.dao;

import androidx.room.RoomDatabase;

public final class FastResumeDaoImpl implements FastResumeDao {
    private final RoomDatabase __db;

    public FastResumeDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }
}
