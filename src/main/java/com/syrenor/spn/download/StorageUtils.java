/*
 * Works out which storage volume a file path lives on and how much space it has. getStorageVolumes
 * builds the volume list. getPrimaryStoragePath, isOnRemovableVolume and getVolumePathForFile then
 * match paths against it by prefix, with every path ending in a separator. When no volume prefix
 * matches, getVolumePathForFile falls back to symlinks read once from "ls -l" output into two
 * static maps shared by all callers. Volume sizes come from StatFs when each volume is
 * constructed.
 */
package com.syrenor.spn.download;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class StorageUtils {

    /**
     * Captured once when the class loads, with a trailing separator so prefix checks cannot match
     * a sibling directory with the same leading characters.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * 在不同的android手机会发现 内置sdcard路径会改变
     */
    public static String getPrimaryStoragePath(){
        // The volume list can hold only the primary external storage, so each flag is set only
        // when that path is exactly one of the two names; "/storage/emulated/0/" wins over
        // "/storage/sdcard0/".
        boolean isEmulatedExists = false;
        boolean isSdcard0Exists = false;
        for (  StorageVolume volume  : getStorageVolumes()){
            if (volume.path.equalsIgnoreCase("/storage/emulated/0" + File.separator)){
                isEmulatedExists = true;
                continue;
            }
            if (volume.path.equalsIgnoreCase("/storage/sdcard0" + File.separator)){
                isSdcard0Exists = true;
            }
        }
        if (isEmulatedExists) return "/storage/emulated/0" + File.separator;
        if (isSdcard0Exists) return  "/storage/sdcard0" + File.separator;
        return externalStoragePath;
    }


    /**
     * Returns "/storage" on Huawei devices with an emulated primary storage,
     * otherwise the parent directory of the external storage.
     */
    public static String getStorageRootPath(){
        if (isHuaweiInternalLayout()) {
            return "/storage";
        } else {
            // Parent of the external storage directory, e.g. "/storage/emulated" when storage is
            // "/storage/emulated/0".
            return Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();
        }
    }

    public static boolean isOnRemovableVolume(String path) {
        String volPath = getVolumePathForFile(path);
        if (!path.endsWith("/")) {
            path = path + File.separator;
        }
        // True only when the file sits on a known volume other than the primary one; a path with
        // no matching volume gives false.
        if (volPath != null && !volPath.equalsIgnoreCase(getPrimaryStoragePath())
                && path.contains(volPath)) {
            return true;
        }

        return false;
    }

    public static boolean isSdCardPath(String volPath) {
        if (TextUtils.isEmpty(volPath)) {
            return false;
        }
        if (!volPath.endsWith("/")) {
            volPath = volPath + File.separator;
        }
        // Decides by path text alone. On the Huawei layout, any path naming "sdcard" or "emulated"
        // counts. Elsewhere a path counts if it contains both "sd" and "card" in any case, or
        // contains the external storage directory's own name, compared case-sensitively.
        if (isHuaweiInternalLayout()) {
            volPath = volPath.toLowerCase();
            return volPath.contains("sdcard") || volPath.contains("emulated");
        } else {
            String name = Environment.getExternalStorageDirectory().getName();
            return (volPath.toLowerCase().contains("sd") && volPath.toLowerCase().contains("card"))
                    || volPath.contains(name);
        }
    }


    /**
     * Whether this is a Huawei device whose external storage is mounted at /storage/emulated/0.
     */
    public static boolean isHuaweiInternalLayout() {
        // Build.MODEL is uppercased first, so "huawei" in any case matches; the storage path must
        // match exactly, with no trailing slash.
        return Build.MODEL.toUpperCase().contains("HUAWEI")
                && Environment.getExternalStorageDirectory().getAbsolutePath().equals("/storage/emulated/0");
    }

    public static ArrayList<StorageVolume> getStorageVolumes() {
        ArrayList<StorageVolume> volumes = new ArrayList<StorageVolume>();
        // Below API 17 the list stays empty. The primary volume is added only when StatFs reported
        // a positive total, so a missing or unreadable directory, whose sizes stay 0, is dropped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            /* Primary external storage (internal SD card) */
            if (!containsPrimaryVolume(externalStoragePath, volumes)) {
                StorageVolume rootSDCard = new StorageVolume(externalStoragePath,
                        StorageUtils.StorageVolume.FileSystemType.fuse, -100);
                if (rootSDCard.totalBytes > 0) {
                    volumes.add(rootSDCard);
                }
            }
        }
        return sortVolumesByPriority(volumes);
    }

    private static boolean containsPrimaryVolume(String externalStoragePath2,
                                                 ArrayList<StorageUtils.StorageVolume> volumes) {
        for (StorageUtils.StorageVolume v : volumes) {
            if (externalStoragePath.equals(v.path)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Not a full sort: a volume moves to the front only when its priority is below the lowest seen
     * so far; otherwise it is appended. Priorities 5, 10, 7 stay 5, 10, 7, while -100, -50, -200
     * become -200, -100, -50. A volume with priority 0 leaves the marker at 0, so the following
     * volume is appended and becomes the new marker.
     */
    private static ArrayList<StorageVolume> sortVolumesByPriority(ArrayList<StorageVolume> volumes) {
        ArrayList<StorageVolume> sorted = new ArrayList<StorageVolume>();
        int prevIndex = 0;
        for (StorageVolume volume : volumes) {
            if (prevIndex == 0) {
                sorted.add(volume);
                prevIndex = volume.priority;
            } else if (volume.priority < prevIndex) {
                sorted.add(0, volume);
                prevIndex = volume.priority;
            } else {
                sorted.add(volume);
            }
        }

        return sorted;
    }

    /**
     * Maps a symlink path (scanned directory plus link name, with a trailing separator) to its
     * target; pathBySymlink holds the reverse mapping.
     */
    public static HashMap<String, String> symlinkByPath = new HashMap<String, String>();

    public static HashMap<String, String> pathBySymlink = new HashMap<String, String>();

    public static void loadSymlinksIfEmpty() {
        // Filled only when the map is found empty; if no links were found, all three directories
        // are rescanned on every call.
        if (symlinkByPath.isEmpty()) {
            parseSymlinks("/");
            parseSymlinks("/mnt/");
            parseSymlinks("/storage/");
        }
    }

    public static void parseSymlinks(String rootdir) {
        java.lang.Process process = null;
        BufferedReader br = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + rootdir);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;

            for (; (line = br.readLine()) != null; ) {
                // Symlink entries are the lines whose mode column starts with "l".
                if (!"l".equals(line.substring(0, 1))) {//软连接文件
                    continue;
                }
                String[] fileds = line.split("\\s+");
                if (fileds == null) {
                    continue;
                }
                // In "ls -l" output a link line ends with "name -> target", so the third-from-last
                // field is the link name and the last field is its target.
                String soft = rootdir + fileds[fileds.length - 3] + File.separator;
                String real = fileds[fileds.length - 1] + File.separator;
                symlinkByPath.put(soft, real);
                pathBySymlink.put(real, soft);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader, then the error stream, then the process, each guarded separately,
            // so a failure in one step does not skip the others.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Throwable e) {
            }
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (Throwable e) {
                }
                process.destroy();
            }
        }
    }

    public static String resolveSymlink(String path) {
        loadSymlinksIfEmpty();
        String result = "";
        Set<String> pathset = symlinkByPath.keySet();
        for (String tmppath : pathset) {
            // Picks the longest link path that prefixes the input and returns that link's target
            // unchanged, without the rest of the input. If "/sdcard/" maps to
            // "/storage/emulated/0/", then "/sdcard/Download/" also resolves to
            // "/storage/emulated/0/".
            if (path.startsWith(tmppath) && tmppath.length() > result.length()) {
                result = tmppath;
            }
        }

        if (!TextUtils.isEmpty(result)) {
            return  symlinkByPath.get(result);
        }else{
            return null;
        }
    }

    public static String getVolumePathForFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (!path.endsWith("/")) {
            path = path + File.separator;
        }

        // 允许进入软连接的目录
        ArrayList<StorageVolume> volumes = StorageUtils.getStorageVolumes();
        String sdCardPathResult = "";
        // The longest matching volume prefix wins, so a nested volume beats its parent.
        for (StorageVolume volume : volumes) {
            String sdpath = volume.path;
            if (path.startsWith(sdpath) && sdpath.length() > sdCardPathResult.length()) {
                sdCardPathResult = sdpath;
            }
        }
        if (TextUtils.isEmpty(sdCardPathResult)) {
            // 通过这步可能会进入sdcard_dir
            String real = resolveSymlink(path);
            // A symlink counts only when its target is exactly a volume path; any other link gives
            // null.
            if (!TextUtils.isEmpty(real)) {
                ArrayList<StorageVolume> realvolumes = StorageUtils.getStorageVolumes();
                for (StorageVolume realvolume : realvolumes) {
                    if (real.equals(realvolume.path)) {
                        sdCardPathResult = real;
                        break;
                    }
                }

                if (TextUtils.isEmpty(sdCardPathResult)) {//特殊的路径链接，不属于sdcard
                    return null;
                }
            } else {
                return null;
            }
        }

        return  sdCardPathResult;
    }

    private static SpaceInfo getSpaceStats(String spath) {
        File path1 = new File(spath);
        if (!path1.exists()) {
            return null;
        }
        try {
            StatFs stats = new StatFs(spath);
            long blockSize = stats.getBlockSize();
            long totalBlocks = stats.getBlockCount();
            long availableBlocks = stats.getAvailableBlocks();
            // Used space is everything not available: with 4096-byte blocks, 1000 in total and 250
            // available, used is 3,072,000 bytes of 4,096,000.
            long usedSize = totalBlocks - availableBlocks;
            return new SpaceInfo(usedSize * blockSize, totalBlocks * blockSize);
        } catch (Exception e) {
            e.printStackTrace();
            // A StatFs failure yields zero sizes rather than null, which getStorageVolumes also
            // treats as no volume.
            return new SpaceInfo(0, 0);
        }
    }

    public static class StorageVolume {

        public static int kilobyte = 1024;

        public String path;

        public long totalBytes;

        public long usedBytes;

        public FileSystemType fileSystem;

        public boolean supportsPermissions;

        public int priority;

        public String label;

        public StorageVolume(String path, FileSystemType fileSystem, int priority) {
            this(path, fileSystem, priority, "");
        }

        public boolean isNotFatType(FileSystemType fileSystemType) {
            // Only vfat and exfat are reported as lacking permission support; every other type,
            // including texfat, counts as supporting it.
            return fileSystemType != FileSystemType.vfat && fileSystemType != FileSystemType.exfat;
        }

        public StorageVolume(String path, FileSystemType fileSystem, int priority, String label) {
            // Sizes are read once here and stay 0 when the path does not exist.
            SpaceInfo spaceInfo = StorageUtils.getSpaceStats(path);
            if (null != spaceInfo) {
                usedBytes = spaceInfo.used;
                totalBytes = spaceInfo.total;
            }

            this.path = path;
            this.fileSystem = fileSystem;
            this.supportsPermissions = isNotFatType(fileSystem);
            this.priority = priority;
            this.label = label;
        }

        public enum FileSystemType {
            vfat,
            exfat,
            ext4,
            fuse,
            sdcardfs,
            texfat,
            esdfs
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }

            StorageVolume that = (StorageVolume) o;

            // Equality depends on the path alone, ignoring case, file system type, priority and
            // sizes.
            return this.path.equalsIgnoreCase(that.path) ? true : false;
        }
    }

    /**
     * 设备的磁盘空间，总存储空间，已使用的空间
     */
    public static class SpaceInfo {
        /**
         * Both values are in bytes, computed as block counts times block size.
         */
        public long used;
        public long total;

        public SpaceInfo(long used, long total) {
            this.used = used;
            this.total = total;
        }
    }
}
