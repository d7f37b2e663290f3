package org.pridevex.libretorrent.core.storage;

import android.content.Context;

import androidx.room.migration.Migration;

/**
 * Migrations of libretorrent.db to the current schema version; the database starts at that
 * version here, so there are none to run.
 */
public class DatabaseMigration {
    public static Migration[] getMigrations(Context context) {
        return new Migration[0];
    }
}
