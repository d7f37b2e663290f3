/*
 * Helpers for a file browser and for downloads: file names from URLs, path tests, listing a
 * directory into FileEntry rows, classifying files by extension, creating folders, cleaning names
 * and querying free space. listFiles is the central path. It clears the caller's list. When the
 * path is '/' or is contained in a volume path (isNestedPath), it fills the list with the volume
 * roots (addStorageRoots). Otherwise it fills the list from the directory and sorts it, using
 * getFileType for each entry. The caller's list serves as both the output and the lock.
 */
package com.syrenor.util;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.syrenor.base.AppLog;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.download.StorageUtils;
import com.syrenor.spn.filebrowser.FileEntry;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

    public static String getFileNameFromUrl(String url) {
        String filename = "";
        url = Uri.decode(url);
        if (url == null) {
            return "downloadfile";
        }
        //先跳过"?...."，把包含文件名的path部分得单独分离出来
        String searchString = "?";
        //indexof()方法返回特定子串在字符串中首次出现的位置；若未查到，返回-1
        int pos = url.indexOf(searchString);
        // pos > 0 also ignores a '?' at position 0, so such a URL is treated as having no query.
        String stringUri = pos > 0 ? url.substring(0, pos) : null;
        if (stringUri != null) {
            filename = getLastPathSegment(stringUri);
            if (filename != null && filename.indexOf('.') >= 0) {
                return filename;
            }
        }
        filename = getLastPathSegment(url);
        if (filename == null) {
            return "downloadfile";
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) {
            return filename;
        }
        char[] subfname = filename.substring(dot + 1).toCharArray();
        int index = -1;
        for (int i = 0; i < subfname.length; i++) {
            if (!Character.isLetter(subfname[i]) && !Character.isDigit(subfname[i])) {
                index = i + dot + 1;
                break;
            }
        }
        // Also true when index stays -1, that is, when the extension is all letters and digits, so
        // the name is returned whole.
        if ((index - dot) < 2) {
            return filename;
        }
        return filename.substring(0, index);
    }

    /**
     * Null for a trailing slash or when there is no '/', so a bare name like 'a.txt' counts as
     * having no segment.
     */
    private static String getLastPathSegment(String url) {
        if (url == null || url.endsWith("/")) {
            return null;
        }
        int index = url.lastIndexOf('/');
        if (index + 1 > 0) {
            return url.substring(index + 1);
        }
        return null;
    }

    public static void createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getParentPath(String currentPath) {
        if (currentPath == null || isRootPath(currentPath)) {
            return "/";
        }
        String parent = new File(currentPath).getParent();

        // getParent is null for a path with no separator, such as 'docs', and that maps to '/'.
        if (TextUtils.isEmpty(parent)) {
            parent = "/";
        }
        return parent;
    }

    public static boolean isRootPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        String root = "/";
        // Strips one trailing slash before comparing, so '//' also counts as root while '/' itself
        // is left alone.
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals(root)) {
            return true;
        }
        return false;
    }

    public static void listFiles(ArrayList<StorageUtils.StorageVolume> storageVolumes,
                                  ArrayList<String> allVolumes,
                                  boolean showHiddenFile,
                                  boolean onlyShowSDCard,
                                  String path, List<FileEntry> fileEntries, String sortMode) {
        File[] foundFiles = new File[0];
        // The list's monitor is held across clear, fill and sort, so other code that synchronizes
        // on the list does not see it partly built.
        synchronized (fileEntries) {
            fileEntries.clear();
            File f = new File(path);
            if (f.exists() && f.canRead()) {
                // The path '/' or any path contained in a volume path shows the volume roots
                // instead of its real contents, and that list is returned unsorted.
                if (isNestedPath(allVolumes, path)) {
                    addStorageRoots(storageVolumes, fileEntries);
                    return;
                }
                try {
                    foundFiles = new File(path).listFiles();
                } catch (Exception e) {
                }
                // A failed or empty listing leaves the list empty.
                if (foundFiles == null || foundFiles.length == 0) {
                    return;
                }
                int length = foundFiles.length;
                for (int i = 0; i < length; i++) {
                    String fileName = foundFiles[i].getName();
                    boolean skipFlag = (!showHiddenFile) && foundFiles[i].isFile();
                    if (skipFlag || foundFiles[i].isHidden()) {
                        continue;
                    }
                    int dotIndex = fileName.lastIndexOf('.');
                    String extension = (dotIndex == -1) ? null : fileName.substring(dotIndex + 1).toLowerCase();
                    if (onlyShowSDCard) {
                        // With onlyShowSDCard set, a directory directly under '/' is kept only if
                        // StorageUtils accepts its name as an SD card path.
                        if (FileUtils.isRootPath(path) && foundFiles[i].isDirectory() && !StorageUtils.isSdCardPath(fileName)) {
                            continue;
                        }
                    }
                    fileEntries.add(new FileEntry(fileName, foundFiles[i].getAbsolutePath(), getFileType(extension, foundFiles[i]), null, foundFiles[i].isDirectory()));
                }
            }
            Collections.sort(fileEntries, new Comparator() {
                private final Collator collator = Collator.getInstance();

                @Override
                public int compare(Object object1, Object object2) {
                    return compareEntries((FileEntry) object1, (FileEntry) object2);
                }

                // Files get 10 added to their score, so every folder sorts before every file.
                // Within the same kind, the collator order of the lowercased names decides, e.g.
                // folder 'b' < folder 'c' < file 'a'.
                public int compareEntries(FileEntry entry1, FileEntry entry2) {
                    String name1 = entry1.name.toLowerCase();
                    String name2 = entry2.name.toLowerCase();
                    int cmp = collator.compare(name1, name2);
                    int score1 = cmp > 0 ? 1 : 0;
                    int score2 = cmp < 0 ? 1 : 0;
                    if (!entry1.isFolder())
                        score1 += 10;
                    if (!entry2.isFolder())
                        score2 += 10;
                    if (score1 > score2) {
                        return 1;
                    }
                    if (score1 < score2) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
    }

    public static void addStorageRoots(ArrayList<StorageUtils.StorageVolume> volumes, List<FileEntry> fileEntries) {
        for (Iterator<StorageUtils.StorageVolume> it = volumes.iterator(); it.hasNext(); ) {
            StorageUtils.StorageVolume volume = it.next();
            String storagePath = volume.path;
            String[] path = storagePath.split("/");
            String lastPathSegment = path[path.length - 1];
            int extIndex = lastPathSegment.lastIndexOf('.');
            String extension = (extIndex == -1) ? null : lastPathSegment.substring(extIndex + 1).toLowerCase();
            File file = new File(storagePath);
            // The primary storage path gets the label '(内置SD卡)' (built-in SD card) and any other
            // volume gets '(外置SD卡)' (external SD card); paths are compared ignoring case.
            String displayName = storagePath.equalsIgnoreCase(StorageUtils.getPrimaryStoragePath()) ?
                    lastPathSegment + " (内置SD卡)" : lastPathSegment + " (外置SD卡)";
            fileEntries.add(new FileEntry(displayName, storagePath, getFileType(extension, file), null, file.isDirectory()));
        }
    }

    // 1 文件夹, 2 文档, 3 网页, 4 视频, 5 音频, 6 图片, 7 apk, 8 压缩包, 9 未知
    public final static int getFileType(String suffix, File file) {
        String suffixName = "";
        int fileType;
        // Directories are classified before the suffix is looked at, so a folder named 'x.zip' is
        // still type 1. Suffix matching ignores case, and a file with a null suffix gives 9.
        if (file.isDirectory()) {
            fileType = 1;
        } else {
            if (suffix == null) return 9;
            suffixName = suffix.toLowerCase();
            if (suffixName.equals("txt") || suffixName.equals("doc") || suffixName.equals("pdf")) {
                fileType = 2;
            } else if (suffixName.equals("html") || suffixName.equals("htm") || suffixName.equals("chm")
                    || suffixName.equals("xml") || suffixName.equals("webarchivexml") || suffixName.equals("dzq")) {
                fileType = 3;
            } else if (suffixName.equals("jpeg") || suffixName.equals("jpg") || suffixName.equals("bmp")
                    || suffixName.equals("gif") || suffixName.equals("png")) {
                fileType = 6;
            } else if (suffixName.equals("rmvb") || suffixName.equals("rmb") || suffixName.equals("avi")
                    || suffixName.equals("wmv") || suffixName.equals("mp4") || suffixName.equals("3gp")
                    || suffixName.equals("flv")) {
                fileType = 4;
            } else if (suffixName.equals("mp3") || suffixName.equals("wav") || suffixName.equals("wma")) {
                fileType = 5;
            } else if (suffixName.equals("apk")) {
                fileType = 7;
            } else if (suffixName.equals("zip") || suffixName.equals("tar") || suffixName.equals("bar") ||
                    suffixName.equals("bz2") || suffixName.equals("bz") || suffixName.equals("gz") || suffixName.equals("rar")) {
                fileType = 8;
            } else {
                fileType = 9;
            }
        }
        return (fileType);
    }

    public static String getDisplayName(String path) {
        if (isRootPath(path)) {
            return "/";
        }
        // split drops trailing empty strings, so '/storage/emulated/0/' yields '0'.
        String arr[] = path.split("/");
        return arr[arr.length - 1];
    }

    public static boolean createFolder(String strFolder, String strNewFolder) {
        // Returns false when the target already exists or strFolder is empty. Otherwise it returns
        // the result of mkdir, which creates only the last level, so the parent must already
        // exist.
        boolean isOk = true;
        int length = strFolder.length();
        File newFolder = new File(strFolder + strNewFolder);
        if (newFolder.exists()) {
            isOk = false;
        } else {
            if ((length < 1)) {
                isOk = false;
            } else {
                if (strFolder.charAt(length - 1) != '/') {
                    strFolder += "/";
                }
                File newFile = new File(strFolder + strNewFolder);
                isOk = newFile.mkdir();
            }
        }
        return isOk;
    }

    public static boolean isInExternalAppDir(ArrayList<String> allVolumes, String path) {
        String externalFilesPath;
        for (String volume : allVolumes) {
            // Matches by substring, so a path at any depth inside the app's external files
            // directory on any listed volume counts. Needs AppContextHolder to hold a context.
            externalFilesPath = volume + "/Android/data/" + AppContextHolder.getContext().getPackageName() + "/files";
            if (path.contains(externalFilesPath)) {
                return true;
            }
        }
        return false;
    }

    private static final String ILLEGAL_CHARS = "[\\\\/:*?\"<>|]";
    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile(ILLEGAL_CHARS);

    public static boolean containsIllegalChar(String name) {
        // Each character is matched on its own against the class \ / : * ? " < > |, and the first
        // hit returns true.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ILLEGAL_CHARS_PATTERN.matcher(Character.toString(ch)).matches()) {
                return true;
            }
        }
        return false;
    }

    public static String removeIllegalChars(String name) {
        if (name == null) {
            return null;
        }
        // Deletes every such character: 'a:b?.txt' becomes 'ab.txt'.
        return ILLEGAL_CHARS_PATTERN.matcher(name).replaceAll("");
    }

    private static boolean isNestedPath(ArrayList<String> allVolumes, String path) {
        if (path.equalsIgnoreCase("/")) {
            return true;
        }
        for (String volume : allVolumes) {
            // Substring test: '/storage' with volume '/storage/emulated/0' is nested. An equal
            // path is not nested, so a volume root lists its own files.
            if ((volume.contains(path)) && (!volume.equalsIgnoreCase(path))) {
                return true;
            }
        }
        return false;
    }

    public static long getAvailableStorageSize() {
        long availableSize = -1;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int: 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int range.
            // -1 is returned on failure.
            availableSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSize;
    }
    /**
     * Logs msg with the milliseconds elapsed since startTime, under the tag 'forStart'.
     */
    public static final void logTime(String msg) {
        long time = System.currentTimeMillis();
        AppLog.i("forStart", msg + ":" + (time - startTime));
    }

    private static long startTime;
}
