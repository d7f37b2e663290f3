/*
 * Decides whether a file system has room for a download. It is a lazily created singleton.
 * hasEnoughSpace asks getAvailableSpace, which uses StatFs, for the free bytes under the save path
 * and compares them with the requested size.
 */
package com.syrenor.spn.download;

import android.content.Context;
import android.os.StatFs;

import com.syrenor.base.AppLog;

import java.io.File;

public class DiskSpaceChecker {
    private static DiskSpaceChecker instance;

    public static synchronized DiskSpaceChecker getInstance(Context context) {
        DiskSpaceChecker diskSpaceChecker;
        synchronized (DiskSpaceChecker.class) {
            if (instance == null) {
                instance = new DiskSpaceChecker(context);
            }
            diskSpaceChecker = instance;
        }
        return diskSpaceChecker;
    }

    private DiskSpaceChecker(Context context) {
    }

    /**
     * A reqSize of 0 skips the file-system query and reports enough space. Otherwise enough turns
     * false only when availSize is below reqSize, so equal counts pass.
     */
    public synchronized boolean hasEnoughSpace(File savePath, long reqSize, int wasteSizeInMega) {
        boolean enough = true;
        synchronized (this) {
            if (reqSize != 0) {
                long availSize = getAvailableSpace(savePath);
                if (availSize < reqSize) {
                    enough = false;
                }
            }
        }
        return enough;
    }

    private long getAvailableSpace(File path) {
        // Walk up to the nearest existing directory so StatFs has a valid path.
        while (!path.exists() && path.getParentFile() != null) {
            path = path.getParentFile();
        }
        StatFs stat = new StatFs(path.getPath());
        // Four blocks are held back before converting to bytes: with 1000 available blocks of 4096
        // bytes this yields 996 * 4096 = 4,079,616.
        long availableLeft = (((long) stat.getAvailableBlocks()) - 4) * ((long) stat.getBlockSize());
        AppLog.i(DownloadManager.INSTANCE.getTag(), "available space (in bytes) in filesystem rooted at: " + path.getPath() + " is: " + availableLeft);
        return availableLeft;
    }
}
