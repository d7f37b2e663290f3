/*
 * Reads strings and styled text from resources, and copies an asset into a file.
 */
package com.common.unit.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResUtils {
    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static CharSequence getText(Context context, int resId) {
        return context.getResources().getText(resId);
    }

    /**
     * Copies an asset to destPath, creating its folder. Returns false when the copy fails.
     */
    public static boolean copyAssetToFile(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        // If mkdirs fails, the FileOutputStream below throws, so the method still ends by
        // returning false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            // Copies in 8 KB chunks, writing only the n bytes that each read returned.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
