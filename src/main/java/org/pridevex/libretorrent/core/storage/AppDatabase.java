/*
 * Supplies the app's single Room database, stored as libretorrent.db with the migrations from
 * DatabaseMigration, and exposes its three DAOs; the concrete schema and DAO objects come from the
 * AppDatabase_Impl subclass that Room loads for this class.
 */
package org.pridevex.libretorrent.core.storage;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.pridevex.libretorrent.core.storage.dao.FastResumeDao;
import org.pridevex.libretorrent.core.storage.dao.FeedDao;
import org.pridevex.libretorrent.core.storage.dao.TorrentDao;

public abstract class AppDatabase extends RoomDatabase {

    // Volatile guarantees visibility in all threads: if synchronized method writes to instance this will be immediately visible in other threads

    private static volatile AppDatabase instance;

    /**
     * Double-checked: the second null test under the lock stops two first callers from both
     * building a database, and only the first successful call's context is used, so later calls
     * ignore theirs.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }
        return instance;
    }

    private static AppDatabase buildDatabase(Context context) {
        return Room.databaseBuilder(context, AppDatabase.class, "libretorrent.db")
                .addMigrations(DatabaseMigration.getMigrations(context))
                .build();
    }

    public abstract TorrentDao torrentDao();
    public abstract FastResumeDao fastResumeDao();
    public abstract FeedDao feedDao();
}
