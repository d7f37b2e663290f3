/*
 * Static helpers for local media files: file-name checks and extension splitting for the rename
 * flow, turning a File into a shareable URI, a recursive scan for audio and video files, and
 * sorting DownloadItemData by child position. getFileUri returns a file URI on old platforms.
 * Otherwise it builds a FileProvider URI and, for image, video or audio types, swaps it for a
 * MediaStore row URI that the private lookup-or-insert helpers find or create. getExtension feeds
 * the media scan's MIME lookup. The class holds no state.
 */
package com.calmeto.main.myfile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.syrenor.dao.gen.DownloadItemData;
import com.calmeto.main.start.DvbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaFileUtils {

    /**
     * Checks the path as given; a relative path resolves against the process working directory.
     */
    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * True for null, empty or whitespace-only names, so "   " counts as blank. trim strips every
     * character up to U+0020, tabs and newlines included.
     */
    public static boolean isBlankFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return true;
        }

        return fileName.trim().isEmpty();
    }

    /**
     * Counts UTF-16 chars, not bytes, against a limit of 255, so 255 passes and 256 fails. The
     * name must not be null.
     */
    public static boolean isNameWithinLength(String fileName) {
        return fileName.length() <= 255;
    }

    /**
     * The first character may be neither whitespace nor one of \ / : * ? " < > |. Any mix of plain
     * spaces and such characters may follow, and the last character also may not be a dot. First
     * and last are matched separately, so a name needs at least two characters: "ab" and "my song"
     * pass, while "a", "song.", "a:b" and a name with an inner tab fail.
     */
    public static boolean isValidFileName(String fileName) {
        String regex = "[^" +
                "\\s\\\\/:\\*\\?\\\"<>\\|" +
                "]" +
                "(" +
                "\\x20" +
                "|" +
                "[^\\s\\\\/:\\*\\?\\\"<>\\|]" +
                ")*" +
                "[^" +
                "\\s\\\\/:\\*\\?\\\"<>\\|" +
                "\\." +
                "]$";
        // String.matches requires the whole name to fit the pattern, not just a part of it.
        return fileName.matches(regex);
    }

    /**
     * Case-sensitive substring match anywhere in the path; the path must not be null.
     */
    public static boolean isPreloadedMusicPath(String path) {
        return path.contains("hw_product/media/Pre-loaded/Music");
    }

    /**
     * Cuts at the last dot: "a.b.mp3" gives "a.b", ".nomedia" gives an empty string, and a name
     * without a dot comes back unchanged. Unlike the extension helpers, it does not accept null.
     */
    public static String stripExtension(String fileName) {
        if (!fileName.contains(".")) {
            return fileName;
        }

        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Keeps the last dot: "song.mp3" gives ".mp3" and "archive.tar.gz" gives ".gz". Null or a
     * dot-free name gives an empty string, which the rename flow's endsWith check treats as
     * already present.
     */
    public static String getExtensionWithDot(String fileName) {
        if (fileName == null) {
            return "";
        }

        if (!fileName.contains(".")) {
            return "";
        }

        return fileName.substring(fileName.lastIndexOf("."));
    }

    /**
     * Same split without the dot: "song.mp3" gives "mp3", and a trailing dot as in "song." gives
     * an empty string.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }

        if (!fileName.contains(".")) {
            return "";
        }

        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Deletes through the application's ContentResolver. Any returned row count other than -1, 0
     * included, yields true; a thrown exception is printed and yields false.
     */
    public static boolean deleteUri(Uri caller) {
        boolean successful = false;
        try {
            int delete = DvbApplication.getInstance().getContentResolver().delete(caller, null, null);
            successful = -1 != delete;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successful;
    }

    /**
     *
     * 生成image uri
     */
    private static Uri getImageContentUri(Context context, File imageFile) {
        //Android 7以上兼容content:///格式,需要进行格式转换
        String filePath = imageFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // Finds the image row whose DATA column equals the file's absolute path; only _ID is
        // projected, so the id is the cursor's single column.
        Cursor cursor =  resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }else{
            if (cursor != null) {
                cursor.close();
            }
            // With no indexed row, an existing file gets a new row holding only its path and the
            // resolver's returned URI is used. A missing file yields null, which getFileUri passes
            // through. insert may throw IllegalArgumentException, which getFileUri catches.
            if(imageFile.exists()){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }else{
                return null;
            }
        }
    }

    /**
     * 生成video uri
     */
    private static Uri getVideoContentUri(Context context, File imageFile) {
        // Same lookup-or-insert as the image helper, against the video collection and its base
        // URI.
        String filePath = imageFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor =  resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }else{
            if (cursor != null) {
                cursor.close();
            }
            if(imageFile.exists()){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }else{
                return null;
            }
        }
    }

    /**
     * 生成audio uri
     */
    private static Uri getAudioContentUri(Context context, File imageFile) {
        // Same lookup-or-insert as the image helper, against the audio collection and its base
        // URI.
        String filePath = imageFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor =  resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }else{
            if (cursor != null) {
                cursor.close();
            }
            if(imageFile.exists()){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, filePath);
                return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }else{
                return null;
            }
        }
    }


    /**
     * return external uri
     * @param context
     * @param file file to expose
     * @return uri
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        // Below API 24 a plain file URI is returned unchanged. From API 24 a FileProvider URI is
        // built under the app's fixed authority. This needs a matching provider path for the file,
        // or getUriForFile throws outside the try block.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context, "free.speedvpn.video.downloader.fileprovider", file);
            ContentResolver mContentResolver = context.getContentResolver();
            //test uri
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                // FileProvider reports a MIME type from the file extension, and its top-level kind
                // picks the MediaStore helper: "video/mp4" goes to the video lookup. Other or
                // empty types keep the FileProvider URI. A helper returning null makes the result
                // null.
                String type = mContentResolver.getType(uri);
                try {
                    if (!TextUtils.isEmpty(type)) {
                        if (type.contains("video" + "/")) {
                            uri = getVideoContentUri(context, file);
                        } else if (type.contains("image" + "/")) {
                            uri = getImageContentUri(context, file);
                        } else if (type.contains("audio" + "/")) {
                            uri = getAudioContentUri(context, file);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // MediaStore refuses a row with _data from an app targeting R or later (a file
                    // it has not indexed, such as a WhatsApp status); the FileProvider URI stays.
                }
            }
        }
        return uri;
    }

    // 根据文件url获取文件的mine
    public static String getMimeType(String fileUrl) {
        // The URL must contain a dot, because lastIndexOf returning -1 makes substring throw. For
        // "/x/song.mp3" the tail ".mp3" goes to MimeTypeMap, which extracts "mp3" and maps it; an
        // unmapped or unparsable extension gives null.
        String lastSubStr = fileUrl.substring(fileUrl.lastIndexOf("."));
        String extName = MimeTypeMap.getFileExtensionFromUrl(lastSubStr);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();//获取包含已知扩展名和MIME类型映射的对象
        return mimeTypeMap.getMimeTypeFromExtension(extName);
    }

    private static void collectMediaFiles(List<String> paths, File directory) {
        // listFiles is null when the path is not a directory or cannot be read. That ends this
        // branch, and a missing root yields an empty list.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }

        // Depth-first: a subdirectory is walked before later siblings, and order within a folder
        // follows listFiles, which has no defined order.
        for (File child : children) {
            if (child.isDirectory()) {
                collectMediaFiles(paths, child);
            }
            if (child.isFile()) {
                String fileName = getExtension(child.getName());
                // Only the name's extension decides. "clip.mp4" maps to a video/ type and is kept,
                // "notes.txt" maps to text/ and is skipped, and a name with no mapped extension
                // gives null and is skipped.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName);
                if (mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
                    paths.add(child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns absolute paths of every audio or video file under path, at any depth.
     */
    public static List<String> listMediaFiles(String path) {
        List<String> paths = new ArrayList<>();
        File directory = new File(path);
        collectMediaFiles(paths, directory);
        return paths;
    }

    /**
     * Orders DownloadItemData ascending by child position through the raw Comparator interface;
     * elements of any other type fail the cast.
     */
    private static class ChildPositionComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareChildPositions((DownloadItemData) o1, (DownloadItemData) o2);
        }

        public int compareChildPositions(DownloadItemData item1, DownloadItemData item2) {
            // A null on either side, or any exception while reading positions, counts as equal
            // (0).
            if (item1 == null || item2 == null) {
                return 0;
            }
            try {
                // Compared with < and > rather than subtraction, so large positions cannot
                // overflow; 2 against 5 gives -1.
                if (item1.getChildPosition() > item2.getChildPosition()) {
                    return 1;
                } else if (item1.getChildPosition() < item2.getChildPosition()) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * 按照adapter顺序排序
     */
    public static void sortByChildPosition(List<DownloadItemData> data) {
        // A null or empty list is left untouched. Collections.sort is stable, so items with equal
        // positions keep their relative order. Any exception from the sort is printed and
        // swallowed.
        try {
            if (null != data && data.size() != 0) {
                Collections.sort(data, new ChildPositionComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
