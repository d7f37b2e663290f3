/*
 * Measures and clears the app's internal cache directory and, when external storage is mounted,
 * its external cache directory. Sizes come from a recursive walk that sums file lengths, then
 * formatSize renders the byte total in 1024-based units. Clearing uses a recursive delete that
 * removes each directory's children before the directory itself, so the cache directories are
 * deleted, not only emptied.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheSizeUtil {

    /**
     * 获取内部和外部缓存的大小
     */
    public static String getCacheSize(Context context) {
        long cache_size = 0;
        //内部存储(/data/data/<application package>/cache)
        File file=context.getCacheDir();
        cache_size=getDirSize(file);
        //外部存储(/mnt/sdcard/android/data/<application package>/cache)
        String sdcardState = Environment.getExternalStorageState();
        // The external cache counts only when the storage state is MEDIA_MOUNTED, otherwise only
        // the internal size is reported.
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            cache_size += getDirSize(context.getExternalCacheDir());
        }
        return formatSize(cache_size);
    }
    /**
     *  清除app缓存
     */
    public static boolean clearCache (Context context) {
        //清除内部缓存(/data/data/<application package>/cache)
        deleteDir(context.getCacheDir());
        //清除外部缓存(/mnt/sdcard/android/data/<application package>/cache)
        String sdcardState = Environment.getExternalStorageState();
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            // The returned flag reflects only the external deletion. The internal result is not
            // used, and an unmounted state returns false even if the internal cache was removed.
            return deleteDir(context.getExternalCacheDir());
        }
        return false;
    }

    //===========private==========

    /**
     * 递归删除文件夹
     */
    private static boolean deleteDir(File dir) {
        // A null dir or a plain file skips recursion. The walk stops at the first child that fails
        // to delete and leaves the remaining entries in place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            //递归删除目录中的子目录下
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir != null && dir.delete();
    }

    /**
     * 获取目录文件大小
     */
    public static long getDirSize(File dir) {
        long dirSize = 0;
        try {
            // listFiles gives null for a non-directory or unreadable path. That exception, like
            // one from a null dir, is caught, and the sum gathered so far is returned instead of
            // throwing.
            File[] files = dir.listFiles();
            for(int i=0;i<files.length;i++){
                if(files[i].isDirectory()){
                    dirSize += getDirSize(files[i]);
                }else{
                    dirSize += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirSize;
    }

    /**
     * 转换文件大小
     */
    public static String formatSize(double fileS) {
        String fileSizeString="";
        double kiloByte = fileS/1024;
        // Below 1024 bytes the result is "0K" rather than a byte count.
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte/1024;
        if (megaByte < 1) {
            // Going through Double.toString makes the rounding decimal half-up to two places: 1536
            // bytes gives 1.5, which becomes "1.50KB".
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }

        double gigaByte = megaByte/1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte/1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            fileSizeString = result3.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
            return fileSizeString;
        }
        // Terabytes and above build the BigDecimal from the double directly, without
        // Double.toString, before the same rounding.
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

}
