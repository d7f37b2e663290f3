/*
 * Lists video files on the device from MediaStore, filters them and sorts them by a key. A lazily
 * created shared instance comes from getInstance. queryVideos requests all videos with no
 * selection, filters each row in the loop, takes the size from the file on disk, and recovers a
 * missing duration with MediaMetadataRetriever before sortVideos orders the list. Unlike the audio
 * loader, the result is only returned.
 */
package com.calmeto.main.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrenor.spn.music.VideoBean;
import com.common.unit.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoLoader {
    /**
     * Created on the first getInstance call.
     */
    private static VideoLoader instance = null;

    /**
     * Creation is guarded by a lock on AudioLoader.class, the same monitor AudioLoader.getInstance
     * uses.
     */
    public static VideoLoader getInstance() {
        if (instance == null) {
            synchronized (AudioLoader.class) {
                if (instance == null) {
                    instance = new VideoLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new, non-null list. It is empty when the context is null, read permission is
     * missing or the query fails.
     */
    public List<VideoBean> queryVideos(Context context, String sortKey) {
        final List<VideoBean> videoItems = new ArrayList<>();
        if (context == null) {
            return videoItems;
        }
        if (!AppHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return videoItems;
        }
        Uri musicUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String[] MEDIA_PROJECTIONS = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED
        };
        Cursor videoCursor = null;
        try {
            // With a null selection and sort order, every video row comes back, so all filtering
            // happens in the loop below.
            videoCursor = context.getContentResolver().query(musicUri, MEDIA_PROJECTIONS, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoCursor == null) {
            return videoItems;
        }
        // The column reads before the inner try are not guarded, so an exception there propagates
        // out of queryVideos.
        while (videoCursor.moveToNext()) {
            final VideoBean video = new VideoBean();
            int duration = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            video.setDuration(duration);
            int media_id  = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
            String path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            video.setId(media_id);
            video.setDisplayName(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            Uri path1 = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media_id);
            video.setContentUri(path1);
            // DATE_MODIFIED seconds times 1000 gives the milliseconds stored as lastModified.
            long originalModifiedTime = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
            video.setLastModified(originalModifiedTime);
            try {
                final File file = new File(path);
                String fileName = file.getPath();
                // skip private and WhatsApp media
                if (fileName.contains(".private") || fileName.contains("/WhatsApp")) {
                    continue;
                }
                if (!file.exists()) {
                    continue;
                }
                // The size comes from the file's length on disk, not from the projected SIZE
                // column.
                video.setSize(file.length());
                // When MediaStore reports no duration, it is read from the file itself. A null or
                // unparsable value leaves durationInt at 0, and the retriever is released in
                // either case.
                if (video.getDuration() <= 0) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    int durationInt = 0;
                    try {
                        retriever.setDataSource(file.getPath());
                        String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        durationInt = Integer.parseInt(durationString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    video.setDuration(durationInt);
                    retriever.release();
                }
                // A video still without a positive duration after the fallback is skipped.
                if (video.getDuration() <= 0) {
                    continue;
                }
                String parentFolder = file.getParent();
                video.setParentFolder(parentFolder);
                if (video.getDisplayName() == null) {
                    video.setDisplayName(file.getName());
                }
                videoItems.add(video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed only after the loop finishes, and then the list is sorted in place.
        videoCursor.close();
        sortVideos(videoItems, sortKey);
        return videoItems;
    }

    /**
     * Takes the same keys as the audio sort: "add_time", "name_a_z" and "name_z_a". Any other key
     * keeps the query order, and a null sortKey is caught, leaving the list unsorted.
     */
    public static void sortVideos(List<VideoBean> audios, String sortKey) {
        try {
            if (audios != null && (audios.size() != 0)) {
                if (sortKey.equals("add_time")) {
                    Collections.sort(audios, new VideoDateComparator());
                }
                if (sortKey.equals("name_a_z")) {
                    Collections.sort(audios, new VideoNameAscComparator());
                }
                if (sortKey.equals("name_z_a")) {
                    Collections.sort(audios, new VideoNameDescComparator());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class VideoNameAscComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareNamesAsc((VideoBean) object1, (VideoBean) object2);
        }

        /**
         * Display names compare case-insensitively. A null name throws inside the try and yields
         * 0, so that pair counts as equal.
         */
        public int compareNamesAsc(VideoBean video1, VideoBean video2) {
            if (video1 != null && (video2 != null)) {
                try {
                    return video1.getDisplayName().toLowerCase().compareTo(video2.getDisplayName().toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    public static class VideoNameDescComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareNamesDesc((VideoBean) object1, (VideoBean) object2);
        }

        public int compareNamesDesc(VideoBean video1, VideoBean video2) {
            if (video1 != null && (video2 != null)) {
                try {
                    // The operands are swapped relative to the ascending comparator, which gives
                    // Z-to-A order.
                    return video2.getDisplayName().toLowerCase().compareTo(video1.getDisplayName().toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }


    public static class VideoDateComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareDates((VideoBean) object1, (VideoBean) object2);
        }
        /**
         * Newest first: a later lastModified returns -1, an earlier one returns 1, and equal times
         * return 0.
         */
        public int compareDates(VideoBean video1, VideoBean video2) {
            if (video1 != null && (video2 != null)) {
                try {
                    if (video1.getLastModified() > video2.getLastModified()) {
                        return -1;
                    } else if (video1.getLastModified() < video2.getLastModified()) {
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

    }

}
