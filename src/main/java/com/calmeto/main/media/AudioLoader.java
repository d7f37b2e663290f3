/*
 * Lists audio files on the device from MediaStore, drops unusable entries, sorts them by a key,
 * and hands the result to MusicQueue. A lazily created shared instance is reached through
 * getInstance. queryAudios does the query and the per-row checks, then calls the static
 * sortAudios, which picks one of the three nested comparators from the key. Early exits return an
 * empty list without touching MusicQueue.
 */
package com.calmeto.main.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.common.unit.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioLoader {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile AudioLoader instance = null;



    public static AudioLoader getInstance() {
        if (instance == null) {
            synchronized (AudioLoader.class) {
                if (instance == null) {
                    instance = new AudioLoader();
                }
            }
        }
        return instance;
    }


    /**
     * Returns a new, non-null list. It is empty when the context is null, read permission is
     * missing or the query fails, and in those cases MusicQueue is not updated.
     */
    public List<AudioBean> queryAudios(final Context context, String sortKey) {
        final List<AudioBean> musicList = new ArrayList<>();
        if (context == null) {
            return musicList;
        }
        if (!AppHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return musicList;
        }
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] MEDIA_PROJECTIONS = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_MODIFIED
        };
        String minimum_audio_duration = "9"; // only audio of at least 9 seconds
        // Nine seconds becomes 9000 milliseconds, which matches the unit of the DURATION column.
        // The selection becomes DURATION >= "9000".
        long min_duration_microseconds = TimeUnit.MILLISECONDS.convert(Long.parseLong(minimum_audio_duration), TimeUnit.SECONDS);
        final String[] MEDIA_SELECTIONS_ARGS = {String.valueOf(min_duration_microseconds)};
        final String MEDIA_SELECTIONS = MediaStore.Audio.Media.DURATION + " >= ?";
        // A failing query is logged and leaves the cursor null, which leads to the empty-list
        // return below.
        Cursor audioCursor = null;
        try {
            audioCursor = context.getContentResolver().query(musicUri, MEDIA_PROJECTIONS,
                    MEDIA_SELECTIONS, MEDIA_SELECTIONS_ARGS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioCursor == null) {
            return musicList;
        }
        try {
            while (audioCursor.moveToNext()) {
                // The try sits inside the loop, so an exception on one row skips only that row and
                // iteration continues.
                try {
                    AudioBean audio = new AudioBean();
                    int duration = audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    audio.setDuration(duration);
                    // Rows whose duration reads as 0 or less are dropped before any other column
                    // is read.
                    if (audio.getDuration() <= 0) {
                        continue;
                    }
                    int media_id  = audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String path = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    audio.setId("" + media_id);
                    audio.setTitle(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    audio.setSize(audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                    audio.setMimeType(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                    // The content Uri is built from the row id, so id 42 gives the external audio
                    // media Uri ending in "/42".
                    Uri path1 = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media_id);
                    audio.setContentUri(path1);
                    // DATE_MODIFIED is in seconds, and multiplying by 1000 gives milliseconds. For
                    // example, 1000 s becomes 1,000,000 ms.
                    long originalModifiedTime = audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000;
                    audio.setLastModified(originalModifiedTime);
                    // A row whose DATA path no longer exists on disk is discarded even though its
                    // other fields are already filled.
                    final File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    String parentFolder = file.getParent();
                    audio.setParentFolder(parentFolder);
                    // A null DISPLAY_NAME falls back to the file's own name, so title sorting has
                    // a value to compare.
                    if (audio.getTitle() == null) {
                        audio.setTitle(file.getName());
                    }
                    musicList.add(audio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close has its own try so that a failing close still lets the list be sorted,
        // published and returned.
        try {
            audioCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorting happens before publishing, so MusicQueue receives the list in the requested
        // order.
        sortAudios(musicList, sortKey);
        MusicQueue.INSTANCE.setLocalAudios(musicList);
        return musicList;
    }

    /**
     * The list is sorted in place. Recognised keys are "add_time", "name_a_z" and "name_z_a", and
     * any other key keeps the query's order. A null or empty list is left alone, and a null
     * sortKey throws inside the try, leaving the list unsorted.
     */
    public static void sortAudios(List<AudioBean> audios, String sortKey) {
        try {
            if (audios != null && (audios.size() != 0)) {
                if (sortKey.equals("add_time")) {
                    Collections.sort(audios, new AudioDateComparator());
                }
                if (sortKey.equals("name_a_z")) {
                    Collections.sort(audios, new AudioTitleAscComparator());
                }
                if (sortKey.equals("name_z_a")) {
                    Collections.sort(audios, new AudioTitleDescComparator());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This is a raw Comparator, so compare casts both elements to AudioBean.
     */
    public static class AudioTitleAscComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTitlesAsc((AudioBean) object1, (AudioBean) object2);
        }

        /**
         * Titles compare case-insensitively through toLowerCase. A null title throws inside the
         * try and yields 0, so that pair counts as equal.
         */
        public int compareTitlesAsc(AudioBean audio1, AudioBean audio2) {
            if (audio1 != null && (audio2 != null)) {
                try {
                    return audio1.getTitle().toLowerCase().compareTo(audio2.getTitle().toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    public static class AudioTitleDescComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTitlesDesc((AudioBean) object1, (AudioBean) object2);
        }

        public int compareTitlesDesc(AudioBean listData1, AudioBean listData2) {
            if (listData1 != null && (listData2 != null)) {
                try {
                    // The operands are swapped relative to the ascending comparator, which gives
                    // Z-to-A order.
                    return listData2.getTitle().toLowerCase().compareTo(listData1.getTitle().toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }


    public static class AudioDateComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareDates((AudioBean) object1, (AudioBean) object2);
        }
        /**
         * Newest first: a later lastModified returns -1. Equal times return 0.
         */
        public int compareDates(AudioBean audio1, AudioBean audio2) {
            if (audio1 != null && (audio2 != null)) {
                try {
                    if (audio1.getLastModified() > audio2.getLastModified()) {
                        return -1;
                    } else if (audio1.getLastModified() < audio2.getLastModified()) {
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
