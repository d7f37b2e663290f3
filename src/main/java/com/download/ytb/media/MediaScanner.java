/*
 * Lazily created singleton that builds VideoBean lists from device storage. getVideoList queries
 * MediaStore for all videos and keeps only existing files under a "/SpeedDownloader" path, outside
 * ".private", with a positive duration, newest first. The other methods list the WhatsApp
 * ".Statuses" folder or the app directory straight from disk and match by file extension. The
 * static comparators and sort order lists by modification time or display name. Errors are printed
 * and yield partial or empty lists rather than exceptions.
 */
package com.download.ytb.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrenor.spn.music.VideoBean;
import com.common.unit.AppHelper;
import com.common.unit.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaScanner {
    private static MediaScanner instance;

    public static MediaScanner getInstance() {
        if (instance == null) {
            // The double-checked lock uses MediaBase.class as its monitor.
            synchronized (MediaBase.class) {
                if (instance == null) {
                    instance = new MediaScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Lấy videos trong folder SpeedDownloader
     *
     * @param context context
     * @return list videoBean
     */
    public List<VideoBean> getVideoList(Context context) {
        // The same empty list is returned for a null context, a missing read permission, a query
        // that throws, or a null cursor.
        List<VideoBean> tmpList = new ArrayList<>();

        if (context == null) {
            return tmpList;
        }
        if (!AppHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return tmpList;
        }

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // No selection or sort order is passed, so the whole video table is read and filtering
        // happens in the loop below.
        final String[] cursor_cols = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED
        };

        Cursor result;
        try {
            result = context.getContentResolver().query(uri, cursor_cols, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return tmpList;
        }

        if (result == null) {
            return tmpList;
        }

        while (result.moveToNext()) {

            VideoBean video = new VideoBean();

            // MediaStore can report a duration of 0; such rows get a second try from the file
            // itself further down.
            video.setDuration(result.getInt(result.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
            int id = result.getInt(result.getColumnIndex(MediaStore.Video.Media._ID));
            String img_path = result.getString(result.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            video.setId(id);
            video.setDisplayName(result.getString(result.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            video.setSize(result.getLong(result.getColumnIndex(MediaStore.Video.Media.SIZE)));
            Uri uriContent = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            video.setContentUri(uriContent);
            // DATE_MODIFIED is in seconds and File.lastModified, used by the other lists, is in
            // milliseconds, so 1,000 s becomes 1,000,000 ms here.
            long lastModified = result.getLong(result.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
            video.setLastModified(lastModified);
            try {
                File file1 = new File(img_path);
                // A plain substring test on the path, so any folder whose path contains
                // "/SpeedDownloader" qualifies; rows whose file is missing are skipped.
                if (file1.getPath().contains("/SpeedDownloader") && !file1.getPath().contains(".private") && file1.exists()) {
                    // Reads the duration from the file's metadata. A missing value makes parseInt
                    // throw, and the outer catch then skips the row.
                    if (video.getDuration() <= 0) {
                        MediaMetadataRetriever mediaMetadataRetriever1 = new MediaMetadataRetriever();
                        try {
                            mediaMetadataRetriever1.setDataSource(file1.getPath());
                            String s = mediaMetadataRetriever1.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            long time = Integer.parseInt(s);
                            video.setDuration(Integer.parseInt(String.valueOf(time)));
                        } finally {
                            // The retriever is released even when parsing throws.
                            mediaMetadataRetriever1.release();
                        }
                    }

                    // Videos still without a positive duration after both tries are left out.
                    if (video.getDuration() <= 0) {
                        continue;
                    }
                    video.setParentFolder(file1.getParent());

                    // Falls back to the file name when MediaStore gives no display name.
                    if (video.getDisplayName() == null) {
                        video.setDisplayName(file1.getName());
                    }

                    tmpList.add(video);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        result.close();
        // "add_time" selects DateComparator, so the newest files come first.
        sort(tmpList, "add_time");
        return tmpList;
    }

    /**
     * Lấy video từ folder WhatsApp
     */
    public List<VideoBean> getWhatsAppVideos(Context context) {
        List<VideoBean> tmpList = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        String stringPath = StorageUtils.getStorageRoot(context) + "/WhatsApp/Media/.Statuses";
        File dir = new File(stringPath);
        File[] files = dir.listFiles();
        try {
            if (files == null) {
                return tmpList;
            } else {
                for (File file : files) {
                    // A file that disappears between listing and this check ends the whole scan,
                    // and the files collected so far are returned.
                    if (!file.exists()) {
                        return tmpList;
                    }
                    if (file.getName().toLowerCase().endsWith(".mp4")) {

                        VideoBean video = new VideoBean();

                        // Preparing a MediaPlayer is how the duration is read. Any failure skips
                        // the file, and the finally block releases the player even on that
                        // continue.
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(file.getPath());
                            mp.prepare();
                            video.setDuration(mp.getDuration());
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        } finally {
                            mp.release();
                        }

                        // No id or content URI is set for these entries, only file-based fields.
                        video.setDisplayName(file.getName());
                        video.setSize(file.length());
                        video.setLastModified(file.lastModified());
                        video.setParentFolder(file.getParent());
                        tmpList.add(video);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tmpList;
    }

    /**
     * Lấy ảnh từ folder WhatsApp
     */
    public List<VideoBean> getWhatsAppImages(Context context) {
        List<VideoBean> tmpList = new ArrayList<>();

        String stringPath = StorageUtils.getStorageRoot(context) + "/WhatsApp/Media/.Statuses";
        File dir = new File(stringPath);
        File[] files = dir.listFiles();
        try {
            if (files == null) {
                return tmpList;
            } else {
                for (File file : files) {
                    if (!file.exists()) {
                        return tmpList;
                    }

                    String fileName = file.getName();
                    // Matching ignores case, so "IMG.JPG" counts. Images are wrapped in VideoBean
                    // without a duration.
                    if (fileName.toLowerCase().endsWith(".jpg")
                            || fileName.toLowerCase().endsWith(".png".toLowerCase())
                            || fileName.toLowerCase().endsWith(".gif".toLowerCase())) {

                        VideoBean video = new VideoBean();
                        video.setDisplayName(fileName);
                        video.setSize(file.length());
                        video.setLastModified(file.lastModified());
                        video.setParentFolder(file.getParent());
                        tmpList.add(video);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tmpList;
    }

    /**
     * Lấy tất cả ảnh trong folder app
     */
    public List<VideoBean> getAppImages(Context context) {
        List<VideoBean> tmpList = new ArrayList<>();
        String stringPath = StorageUtils.getAppDirectory(context);
        File dir = new File(stringPath);
        // A missing app directory returns an empty list without listing anything.
        if (dir.exists()) {
            File[] files = dir.listFiles();

            try {
                if (files == null) {
                    return tmpList;
                } else {
                    for (File file : files) {
                        if (!file.exists()) {
                            return tmpList;
                        }

                        String fileName = file.getName();
                        if (fileName.toLowerCase().endsWith(".jpg")
                                || fileName.toLowerCase().endsWith(".png".toLowerCase())
                                || fileName.toLowerCase().endsWith(".gif".toLowerCase())) {

                            VideoBean video = new VideoBean();
                            video.setDisplayName(fileName);
                            video.setSize(file.length());
                            video.setLastModified(file.lastModified());
                            video.setParentFolder(file.getParent());
                            tmpList.add(video);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return tmpList;
    }

    /**
     * Videos (.mp4) saved in the app folder, as getAppImages lists the images there.
     */
    public List<VideoBean> getAppVideos(Context context) {
        List<VideoBean> tmpList = new ArrayList<>();
        // No existence check and no duration read here; a missing directory gives null from
        // listFiles and so an empty list.
        File[] files = new File(StorageUtils.getAppDirectory(context)).listFiles();
        if (files == null) {
            return tmpList;
        }
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".mp4")) {
                VideoBean video = new VideoBean();
                video.setDisplayName(file.getName());
                video.setSize(file.length());
                video.setLastModified(file.lastModified());
                video.setParentFolder(file.getParent());
                tmpList.add(video);
            }
        }
        return tmpList;
    }

    /**
     * Raw Comparator that sorts display names Z to A, ignoring case, by swapping the operands of
     * compareTo.
     */
    public static class NameDescComparator implements Comparator {

        @Override
        public int compare(Object o, Object t1) {
            VideoBean video1 = (VideoBean) o;
            VideoBean video2 = (VideoBean) t1;
            return compareVideos(video1, video2);
        }

        public int compareVideos(VideoBean video1, VideoBean video2) {
            // A null bean, or a null display name through the caught exception, compares as equal,
            // so such entries keep no defined place.
            if (video1 == null || video2 == null) {
                return 0;
            }
            try {
                // For example, "b.mp4" sorts before "a.mp4".
                return video2.getDisplayName().toLowerCase().compareTo(video1.getDisplayName().toLowerCase());
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    public static class NameAscComparator implements Comparator {
        @Override
        public int compare(Object o, Object t1) {
            VideoBean video1 = (VideoBean) o;
            VideoBean video2 = (VideoBean) t1;
            return compareVideos(video1, video2);
        }

        public int compareVideos(VideoBean video1, VideoBean video2) {
            if (video1 == null || video2 == null) {
                return 0;
            }
            try {
                // Ignores case, so "Apple" sorts before "banana".
                return video1.getDisplayName().toLowerCase().compareTo(video2.getDisplayName().toLowerCase());
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    public static class DateComparator implements Comparator {

        @Override
        public int compare(Object item1, Object item2) {
            VideoBean video1 = (VideoBean) item1;
            VideoBean video2 = (VideoBean) item2;
            return compareVideos(video1, video2);
        }

        public int compareVideos(VideoBean video1, VideoBean video2) {
            if (video1 == null || video2 == null) {
                return 0;
            }
            try {
                // Larger lastModified sorts first: 2000 comes before 1000.
                if (video1.getLastModified() > video2.getLastModified()) {
                    return -1;
                } else if (video1.getLastModified() < video2.getLastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * The action string picks the comparator: "add_time", "name_a_z" or "name_z_a". An unknown
     * action leaves the list as it is, and a null action throws inside the try, which only prints
     * it.
     */
    public static void sort(List<VideoBean> tmpList, String action) {
        try {
            if (tmpList == null || tmpList.size() == 0) {
                return;
            }
            if (action.equals("add_time")) {
                Collections.sort(tmpList, new DateComparator());
            }
            if (action.equals("name_a_z")) {
                Collections.sort(tmpList, new NameAscComparator());
            }
            if (action.equals("name_z_a")) {
                Collections.sort(tmpList, new NameDescComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
