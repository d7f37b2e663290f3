/*
 * Produces one device identifier and caches it both in memory and in MidStore. getUid tries the
 * memory cache first, then the stored mid. Failing both, once per process, it holds an exclusive
 * lock on a file in the cache directory while it generates an MD5 of device identifiers and saves
 * it. If that leaves nothing, fallbackUid waits up to 1.5 seconds for a stored mid before
 * generating one itself.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class UidProvider {
    private static String cachedUid;
    private static boolean triedLock;
    private static File uidFile;
    private static FileOutputStream uidStream;

    public static String getUid(Context context) {
        if (!TextUtils.isEmpty(cachedUid)) {
            return cachedUid;
        }
        cachedUid = MidStore.getMid();
        if (!TextUtils.isEmpty(cachedUid)) {
            return cachedUid;
        }

        FileLock lock = null;

        // triedLock stops later calls in this process from locking again; without a uid they go
        // straight to fallbackUid.
        if (!triedLock) {
            triedLock = true;
            /** 尝试加锁 **/
            FileChannel channel = openUidChannel(context);
            try {
                // FileChannel.lock blocks until the exclusive lock is granted, so processes
                // sharing this file generate one at a time.
                lock = channel.lock();
                if (lock != null && lock.isValid()) {
                    cachedUid = generateUid(context);

                    MidStore.saveMid(cachedUid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Always runs, releasing the lock and closing the stream that openUidChannel
                // stored.
                releaseUidLock(lock);
            }
        }

        if (TextUtils.isEmpty(cachedUid)) {
            cachedUid = fallbackUid(context);
        }
        return cachedUid;
    }

    private static String generateUid(Context context) {
        String macaddress;
        macaddress = DeviceIds.getWifiMacAddress(context);
        String androidid = DeviceIds.getAndroidId(context);
        String serial = DeviceIds.getSerial(context);
        // The three identifiers are concatenated before hashing; only an empty concatenation
        // switches to ProcessInfo's fallback key.
        String key = macaddress + androidid + serial;
        if (TextUtils.isEmpty(key)) {
            key = ProcessInfo.getFallbackKey();
        }
        return Md5Util.md5OfString(key);
    }

    /****
     * 打开文件流
     */
    public static FileChannel openUidChannel(Context context) {
        try {
            uidFile = new File(context.getCacheDir().getPath(), "tmp_uid");
            if (!uidFile.exists()) {
                uidFile.createNewFile();
            }
            // The stream truncates the file; only its channel is needed for locking. It is kept in
            // uidStream so that releaseUidLock can close it.
            uidStream = new FileOutputStream(uidFile);
            return uidStream.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 释放锁
     */
    public static void releaseUidLock(FileLock lock) {
        if (lock != null) {
            if (lock.isValid()) {
                try {
                    lock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (uidStream != null) {
            try {
                // Closing the stream also closes its channel.
                uidStream.close();
                uidStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (uidFile != null) {
            uidFile = null;
        }
    }

    private static String fallbackUid(Context context) {
        String uid = null;
        long startMillis = System.currentTimeMillis();
        // Polls the stored mid for 1500 ms, giving a concurrent writer of MidStore the chance to
        // save one before a uid is generated here.
        while (System.currentTimeMillis() - startMillis < 1500) {
            uid = MidStore.getMid();
            if (!TextUtils.isEmpty(uid)) {
                break;
            }
        }
        /** 保底方案 **/
        if (TextUtils.isEmpty(uid)) {
            uid = generateUid(context);
            cachedUid = uid;
            MidStore.saveMid(uid);
        }
        return uid;
    }

    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returned when the package manager cannot find this package.
            return "invalid";
        }
    }

}
