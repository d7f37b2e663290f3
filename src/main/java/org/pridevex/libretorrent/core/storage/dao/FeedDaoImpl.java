/*
 * Implements the empty FeedDao by keeping the RoomDatabase it is given; it runs no queries.
 */
package org.pridevex.libretorrent.core.storage.dao;

import androidx.room.RoomDatabase;

public final class FeedDaoImpl implements FeedDao {
    private final RoomDatabase __db;

    public FeedDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }
}
