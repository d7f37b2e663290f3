/*
 * Tracks a grouped download whose parts run as tasks in one okdownload DownloadContext, then hands
 * the finished parts to a merge step. taskEnd runs for each part and writes status changes onto
 * the shared masterTask record, saving it with cnUpdate before passing it to DownloadTaskManager.
 * queueEnd runs when the context's queue ends. It checks that every part file exists, then either
 * marks the record failed or starts MergeServiceClient on it.
 */
package com.syrenor.spn.download.listener;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.DownloadTaskManager;
import com.syrenor.spn.download.merge.MergeServiceClient;
import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public final class MasterTaskListener implements DownloadContextListener {
    private final DownloadItemData masterTask;

    public MasterTaskListener(DownloadItemData downloadItemData) {
        this.masterTask = downloadItemData;
    }

    @Override
    public void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception e, int remainCount) {
        switch (cause) {
            case COMPLETED:
                // A finished part moves groupStatus to the RunningAudioDownloadDoneStatus id and
                // stamps lastmod, and the record is saved before the manager sees it.
                this.masterTask.setGroupStatus(DownloadStatus.RunningAudioDownloadDoneStatus.INSTANCE.getId());
                this.masterTask.setLastmod(System.currentTimeMillis());
                this.masterTask.cnUpdate();
                // When this is the only active task, the manager stops and saves it; otherwise the
                // record is just refreshed.
                if (DownloadTaskManager.INSTANCE.countActiveTasks() == 1) {
                    DownloadTaskManager.INSTANCE.stopAndSaveTaskAsync(this.masterTask);
                    break;
                }
                DownloadTaskManager.INSTANCE.updateTaskAsync(this.masterTask);
                break;
            case CANCELED:
                // Several parts can report CANCELED; only the first writes Paused, and later ones
                // find it already set and skip the save.
                if (!Objects.equals(this.masterTask.getStatus(), DownloadStatus.PausedStatus.INSTANCE)) {
                    this.masterTask.setLastmod(System.currentTimeMillis());
                    this.masterTask.setStatus(DownloadStatus.PausedStatus.INSTANCE);
                    this.masterTask.cnUpdate();
                }
                break;
            case ERROR:
            case PRE_ALLOCATE_FAILED:
            case SAME_TASK_BUSY:
            case FILE_BUSY:
                // Any of these failures stops the whole context, so the remaining parts stop too,
                // then marks the record Failed and pushes it to the manager.
                context.stop();
                this.masterTask.setLastmod(System.currentTimeMillis());
                this.masterTask.setStatus(DownloadStatus.FailedStatus.INSTANCE);
                this.masterTask.cnUpdate();
                DownloadTaskManager.INSTANCE.updateTaskAsync(this.masterTask);
                break;
            default:
                break;
        }
    }

    @Override
    public void queueEnd(DownloadContext context) {
        // A paused master keeps its record as it is, so it can be resumed later.
        if (Objects.equals(this.masterTask.getStatus(), DownloadStatus.PausedStatus.INSTANCE)) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        DownloadTask[] tasks = context.getTasks();
        // Every part must be on disk before the merge can start.
        boolean missingFile = false;
        for (DownloadTask downloadTask : tasks) {
            File file = downloadTask.getFile();
            if (file == null || !file.exists()) {
                missingFile = true;
                break;
            }
            list.add(file.getAbsolutePath());
        }
        // The merge group status, resume time and "Merging" label are written whether or not a
        // part was missing.
        this.masterTask.setGroupStatus(DownloadStatus.RunningMergeStatus.INSTANCE.getId());
        this.masterTask.setLastResumeTime(System.currentTimeMillis());
        this.masterTask.setSpeed("Merging");
        if (missingFile) {
            this.masterTask.setStatus(DownloadStatus.FailedStatus.INSTANCE);
            this.masterTask.setLastmod(System.currentTimeMillis());
            this.masterTask.cnUpdate();
        } else {
            // The record is saved with its merge state before startMerge is called with it.
            this.masterTask.cnUpdate();
            MergeServiceClient.INSTANCE.startMerge(this.masterTask);
        }
        // Both branches end by handing the record to the manager.
        DownloadTaskManager.INSTANCE.updateTaskAsync(this.masterTask);
    }
}
