/*
 * Picks a storage root for the app, using external storage when it is mounted and the app's
 * internal files directory otherwise. It then builds a "SpeedDownloader" folder under that root,
 * creating it when it is missing. The mount check runs once and is kept in a volatile int:
 * 0xFFFFFFFF means not yet checked, 1 mounted and 0 not mounted. Later changes in the mount state
 * are not seen after the first check. scanFile broadcasts a media-scanner intent for one file
 * path.
 */
package com.common.unit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    static File baseDir;

    static volatile int mountState = 0xFFFFFFFF;

    public static String getStorageRoot(Context context) {
        String path;
        if (isExternalMounted()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    public static String getAppDirectory(Context context) {
        // The result depends on the cached mount state, so the directory is not moved after
        // storage is later mounted or removed.
        StringBuffer buf = new StringBuffer(getStorageRoot(context));
        buf.append(File.separator);
        buf.append("SpeedDownloader");
        File f = new File(buf.toString());
        if (!f.exists()) {
            f.mkdirs();
        }
        return buf.toString();
    }

    public static boolean isExternalMounted() {
        // Two threads may both see the unchecked value and both query Environment, but each writes
        // the same 0 or 1 result.
        if (mountState == 0xFFFFFFFF) {
            mountState = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 1 : 0;
            return MountState.isMountedState(mountState);
        }

        return MountState.isMountedState(mountState);
    }

    public static void scanFile(Context context, String file) {
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileContentUri = Uri.fromFile(new File(file));
        mediaScannerIntent.setData(fileContentUri);
        context.sendBroadcast(mediaScannerIntent);
    }

    interface MountState {
        static boolean isMountedState(int state) {
            return state == 1;
        }
    }
}
