/*
 * Follows a download made of media segments, each a task in one okdownload DownloadContext, and
 * turns the finished segments into a local M3U playlist. taskEnd runs per segment: it updates
 * progress or marks the shared dbTask record paused or failed, saving it with cnUpdate and passing
 * it to DownloadTaskManager. queueEnd checks that every segment file exists and then calls
 * buildPlaylist. buildPlaylist reads each segment's duration, writes the playlist, records size,
 * duration, status and MD5, and reports the outcome to FileTypeHelper.
 */
package com.syrenor.spn.download.listener;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.calmeto.main.util2.CacheSizeUtil;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.DownloadTaskManager;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistWriter;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;
import com.iheartradio.m3u8.data.TrackInfo;
import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import us.zaltemex.common.cache.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

public final class PlaylistTaskListener implements DownloadContextListener {
    private final DownloadItemData dbTask;

    public PlaylistTaskListener(DownloadItemData downloadItemData) {
        this.dbTask = downloadItemData;
    }

    @Override
    public void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception e, int remainCount) {
        switch (cause) {
            case COMPLETED:
                // While segments download, totalBytes holds the segment count; buildPlaylist later
                // replaces it with the byte size of the m3u8 folder.
                this.dbTask.setTotalBytes(context.getTasks().length);
                this.dbTask.setLastmod(System.currentTimeMillis());
                // Progress in per mille of finished segments.
                this.dbTask.setProgress(1000 - ((remainCount * 1000) / context.getTasks().length));
                this.dbTask.cnUpdate();
                // When this is the last active task it is stopped and saved; otherwise the record
                // is only refreshed.
                if (DownloadTaskManager.INSTANCE.countActiveTasks() == 1) {
                    DownloadTaskManager.INSTANCE.stopAndSaveTaskAsync(this.dbTask);
                    break;
                }
                DownloadTaskManager.INSTANCE.updateTaskAsync(this.dbTask);
                break;
            case CANCELED:
                // Each cancelled segment reports here; only the first writes Paused.
                if (!Objects.equals(this.dbTask.getStatus(), DownloadStatus.PausedStatus.INSTANCE)) {
                    this.dbTask.setLastmod(System.currentTimeMillis());
                    this.dbTask.setStatus(DownloadStatus.PausedStatus.INSTANCE);
                    this.dbTask.cnUpdate();
                }
                break;
            case ERROR:
            case PRE_ALLOCATE_FAILED:
            case SAME_TASK_BUSY:
            case FILE_BUSY:
                // One failing segment stops the whole context and marks the record Failed.
                context.stop();
                this.dbTask.setLastmod(System.currentTimeMillis());
                this.dbTask.setStatus(DownloadStatus.FailedStatus.INSTANCE);
                this.dbTask.cnUpdate();
                DownloadTaskManager.INSTANCE.updateTaskAsync(this.dbTask);
                break;
            default:
                break;
        }
    }

    /**
     * A paused record is not skipped here. The segment check always runs, and Paused only decides
     * which status is written when files are missing.
     */
    @Override
    public void queueEnd(DownloadContext context) {
        ArrayList<String> list = new ArrayList<>();
        DownloadTask[] tasks = context.getTasks();
        // Every segment must be on disk before the playlist is written.
        boolean missingFile = false;
        for (DownloadTask downloadTask : tasks) {
            File file = downloadTask.getFile();
            if (file == null || !file.exists()) {
                missingFile = true;
                break;
            }
            list.add(file.getAbsolutePath());
        }
        if (missingFile) {
            // A paused record keeps its status; its remaining segments are simply not fetched yet.
            if (!Objects.equals(this.dbTask.getStatus(), DownloadStatus.PausedStatus.INSTANCE)) {
                this.dbTask.setStatus(DownloadStatus.FailedStatus.INSTANCE);
            }
            this.dbTask.setLastmod(System.currentTimeMillis());
            this.dbTask.cnUpdate();
        } else {
            buildPlaylist(this.dbTask, list);
        }
        DownloadTaskManager.INSTANCE.updateTaskAsync(this.dbTask);
    }

    private final void buildPlaylist(DownloadItemData downloadItemData, ArrayList<String> fileList) {
        try {
            // The playlist file sits in the parent folder under the task's title and is recreated
            // empty before writing.
            File file = new File(downloadItemData.getParentFolder(), downloadItemData.getTitle());
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }
            ArrayList<TrackData> tracks = new ArrayList<>();
            int duration = 0;
            for (String path : fileList) {
                // Each segment gets its own retriever, released in the finally block even when
                // setDataSource or extraction throws.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String extractMetadata;
                try {
                    mediaMetadataRetriever.setDataSource(path);
                    extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    mediaMetadataRetriever.release();
                }
                // Durations arrive as millisecond strings. A null or non-numeric value makes
                // parseInt throw, which sends the whole build to the outer catch and marks the
                // record Failed.
                duration += Integer.parseInt(extractMetadata);
                File segmentFile = new File(path);
                TrackData trackData = new TrackData.Builder()
                        .withTrackInfo(new TrackInfo(Float.parseFloat(extractMetadata) / 1000, segmentFile.getName()))
                        .withUri(Uri.fromFile(segmentFile).toString())
                        .build();
                tracks.add(trackData);
            }
            // The target duration is fixed at 15 whatever the segment lengths.
            MediaPlaylist mediaPlaylist = new MediaPlaylist.Builder().withTracks(tracks).withTargetDuration(15).build();
            Playlist playlist = new Playlist.Builder().withMediaPlaylist(mediaPlaylist).build();
            // try-with-resources closes the stream; a write failure is printed and rethrown into
            // the outer catch.
            try (OutputStream stream = new FileOutputStream(file)) {
                new PlaylistWriter(stream, Format.EXT_M3U, Encoding.UTF_8).write(playlist);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            // The folder size and the MD5 of the file at getFileAbsName are both read after the
            // playlist is on disk.
            long sizeOf = CacheSizeUtil.getDirSize(new File(downloadItemData.getM3u8Folder()));
            downloadItemData.setDuration(duration);
            downloadItemData.setTotalBytes(sizeOf);
            downloadItemData.setStatus(DownloadStatus.SucceededStatus.INSTANCE);
            downloadItemData.setMd5(Md5Util.md5OfFilePath(downloadItemData.getFileAbsName()));
            downloadItemData.setLastmod(System.currentTimeMillis());
            downloadItemData.cnUpdate();
            // Success is reported only after the record is saved as Succeeded, and
            // deleteTaskFileAsync is called after the report.
            FileTypeHelper.instance.reportDownloadSuccess(downloadItemData);
            DownloadTaskManager.INSTANCE.deleteTaskFileAsync(downloadItemData);
        } catch (Exception e2) {
            e2.printStackTrace();
            downloadItemData.setStatus(DownloadStatus.FailedStatus.INSTANCE);
            downloadItemData.setLastmod(System.currentTimeMillis());
            downloadItemData.cnUpdate();
            FileTypeHelper.instance.reportDownloadFailure(downloadItemData);
        }
    }
}
