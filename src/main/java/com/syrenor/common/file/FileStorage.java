package com.syrenor.common.file;

import android.content.Context;

import com.common.unit.FileUtil;

import java.io.File;

/**
 * Files kept in the app's private files dir, for example "grid_site_favorite.json".
 */
public class FileStorage {
    /**
     * Replaces files/name with content. Returns false when it can't be written.
     */
    public static boolean writeFile(Context context, String name, String content) {
        return FileUtil.writeFile(new File(context.getFilesDir(), name), content);
    }
}
