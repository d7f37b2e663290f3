package com.syrenor.spn.download.listener

import android.media.MediaMetadataRetriever

import co.melvono.lib.strongswan.StatUtils

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus
import com.syrenor.log.AppLog
import com.syrenor.spn.download.DownloadEventReporter
import com.syrenor.spn.download.DownloadManager2
import com.syrenor.spn.download.ui.helper.FileTypeHelper
import com.syrenor.spn.util.MediaTypeDetector
import com.syrenor.spn.filebrowser.FileOpener
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.Logger
import com.sysatro.busy.BusyManager
import com.calmeto.main.home.bean.EventbusEvents
import com.j.a.a.b.a_2
import com.j.a.a.i.c_2
import com.j.a.e
import com.j.a.g
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.DebugLog
import us.zaltemex.common.cache.Md5Util
import us.zaltemex.common.cache.Prefs

// Tag 251168624 holds the task's DownloadItemData, tag 251168625 its retry count.
class DownloadTaskListener : c_2() {
    override fun a(task: e) {
        AppLog.i("DownloadManager", "OkDownloadListener taskStart task:$task")
        val view = task.getTag(251168624) as DownloadItemData
        // Values under 100 count as unset, so a resumed task keeps its first start time.
        if (view.startDownloadTime < 100) {
            view.startDownloadTime = System.currentTimeMillis()
        }
        DownloadEventReporter.reportDownloadStarted(view)
    }

    override fun a(task: e, info: com.j.a.a.a.b_2, fromBreakpoint: Boolean, model: com.j.a.a.i.a.b_2.b_3) {
        AppLog.i("DownloadManager", "OkDownloadListener infoReady task:$task ; breakpointInfo:$info ; fromBreakpoint:$fromBreakpoint")
        val item = task.getTag(251168624) as DownloadItemData
        // A late info callback must not rewrite the record of an already finished item.
        if (item.status == DownloadStatus.SucceededStatus.succeeded) {
            return
        }
        // A known total is kept; the breakpoint length only fills it when unset.
        if (item.totalBytes <= 0) {
            item.totalBytes = info.totalLength
        }

        item.lastmod = System.currentTimeMillis()
        item.groupStatus = 0
        item.cnUpdate()
        DownloadEventReporter.reportTaskStart(item)
    }

    override fun a(task: e, blockIndex: Int, currentBlockOffset: Long, blockSpeed: g) {
        AppLog.i("DownloadManager", "OkDownloadListener progressBlock task:$task ; blockIndex:$blockIndex ; currentBlockOffset:$currentBlockOffset ")
    }

    override fun a(task: e, currentOffset: Long, taskSpeed: g) {
        val speed = taskSpeed.cbH()
        AppLog.i("DownloadManager", "OkDownloadListener progress task:$task ; currentOffset:$currentOffset ; taskSpeed:$speed  ${Thread.currentThread().name}")

        val item = task.getTag(251168624) as DownloadItemData
        // The first sample is taken as-is (divide by 1); after that, each sample is averaged with
        // the running value. Example: 0 then 400 gives 400, and a following 200 gives 300.
        item.averageSpeed = (item.averageSpeed + taskSpeed.cbF()) / if (item.averageSpeed == 0L) 1 else 2
        val progress = currentOffset * 1.0f / item.totalBytes
        item.currentBytes = currentOffset
        if (item.isGroupTask) {
            item.groupStatus = 0
            // Progress is on a 0–1000 scale. A group task fills only 70% of it here, e.g. 500 of
            // 1000 bytes gives 350, leaving the rest for its later stage.
            item.progress = (1000 * progress * 0.7f).toInt()
            // The placeholder text shows only on the first progress callback, and only while
            // progress is under 70 (7%). Every later callback shows the real speed.
            if (item.hintCounter < 1 && item.progress < 70) {
                item.speed = "Video Downloading"
                if (item.mimeType?.contains("m4a") == true || item.mimeType?.contains("mp3") == true) {
                    item.speed = "Music Downloading"
                }
            } else {
                item.speed = speed
            }
            item.hintCounter = item.hintCounter + 1
        } else {
            item.progress = (1000 * progress).toInt()
            item.speed = speed
        }
        item.lastmod = System.currentTimeMillis()
        item.lastDownloadTime = System.currentTimeMillis()
        // Duration is read only while unset. If the partial file has no readable duration yet, the
        // exception is swallowed and the next progress callback tries again.
        if (item.duration == 0) {
            try {
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(item.fileAbsName)
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                item.duration = Integer.parseInt(durationStr)
                mmr.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        item.cnUpdate()

        if (DownloadManager2.countActiveTasks() == 1) {
            DownloadManager2.stopAndSaveTaskAsync(item)
        } else {
            DownloadManager2.updateTaskAsync(item)
        }
    }

    override fun a(task: e, blockIndex: Int, info: com.j.a.a.a.a_2, blockSpeed: g) {
        AppLog.i("DownloadManager", "OkDownloadListener blockEnd task:$task ; blockIndex:$blockIndex ; info:$info")
    }

    override fun a(task: e, cause: a_2, realCause: Exception?, taskSpeed: g?) {
        AppLog.i("DownloadManager", "OkDownloadListener taskEnd task:$task ; cause:$cause  realCause:$realCause    ${Thread.currentThread().name}  speed:${taskSpeed?.cbH()}")

        val item = task.getTag(251168624) as DownloadItemData
        when (cause) {
            a_2.COMPLETED -> {
                // Playlist and group tasks return before being marked succeeded; their status is
                // left to the follow-up step.
                if (item.isM3u8) {
                    AppLog.i("DownloadManager", "OkDownloadListener taskEnd parseM3u8PlayList:$item")
                    DownloadManager2.parsePlaylist(item)
                    return
                } else if (item.isGroupTask) {
                    item.groupStatus = DownloadStatus.RunningAudioDownloadStatus.runningAudioDownload.id
                    DownloadManager2.expandMasterTask(item)
                    return
                } else {
                    if (MediaTypeDetector.isVideoFile(item.fileAbsName)) {
                        item.mimeType = "video/*"
                        val appVer = StatUtils.getVersionName(BaseApplication.getContext())
                        val videoCount: Int = Prefs.getInt(appVer + "rate_us_download_video", 0)
                        // Counter keys are prefixed with the app version, so counts restart per
                        // version. This one stops growing at 4.
                        if (videoCount <= 3) {
                            Prefs.putInt(appVer + "rate_us_download_video", videoCount + 1)
                        }
                    }
                    var itemMime = if (item.mimeType.isNullOrEmpty()) FileOpener.getMimeType(item.fileAbsName) else item.mimeType
                    item.status = DownloadStatus.SucceededStatus.succeeded
                    item.lastmod = System.currentTimeMillis()
                    item.md5 = Md5Util.md5OfFilePath(item.fileAbsName)
                    FileTypeHelper.reportDownloadSuccess(item)
                    item.cnUpdate()
                    if (BaseApplication.debugMode) {
                        DownloadManager2.stopTaskAsync(item)
                    }
                    DownloadManager2.updateTaskAsync(item)
                    DownloadManager2.deleteTaskFileAsync(item)
                    DownloadEventReporter.reportTaskFinished(item)
                    Logger.d("mtest", "EndCause.COMPLETED")
                    BusRegistrar.post(EventbusEvents.DownloadFileSucEvent())
                }
            }

            a_2.CANCELED -> {
                // An item that is already paused keeps its existing lastmod.
                if (item.status != DownloadStatus.PausedStatus.paused) {
                    item.lastmod = System.currentTimeMillis()
                    item.status = DownloadStatus.PausedStatus.paused
                    item.cnUpdate()
                }
                DownloadManager2.updateTaskAsync(item)
                DownloadEventReporter.reportDownloadFailed(item, cause.name + "::" + if (item.status == DownloadStatus.PausedStatus.paused) "Paused" else "Cancel")
            }

            // These four causes share the same retry-then-fail path.
            a_2.ERROR, a_2.PRE_ALLOCATE_FAILED
            , a_2.SAME_TASK_BUSY, a_2.FILE_BUSY -> {
                val appVer = StatUtils.getVersionName(BaseApplication.getContext())
                val failCount: Int = Prefs.getInt(appVer + "rate_us_download_fail", 0)
                // Stops growing at 3.
                if (failCount <= 2) {
                    Prefs.putInt(appVer + "rate_us_download_fail", failCount + 1)
                }
                val retryObj = task.getTag(251168625)
                val retryCount = retryObj as? Int ?: 0
                DebugLog.debug("DownloadManager", "taskRetry: retryCount = $retryCount")
                // Retries wait 1000 ms before restarting; once two retries have run, the failure
                // is recorded with no delay. A task with no retry tag counts as 0, so the third
                // failing end marks it failed.
                val delayMillis = if (retryCount < 2) 1000L else 0L
                BusyManager.postDelayed(object : Runnable {
                    override fun run() {
                        if (retryCount < 2) {
                            DebugLog.debug("DownloadManager", "taskRetry: ${task.toString()},cause: ${cause.name}")
                            task.b(this@DownloadTaskListener)
                            // The count is stored on the task itself, so the next end callback for
                            // this task sees the incremented value.
                            task.o(251168625, retryCount + 1)
                        } else {
                            item.lastmod = System.currentTimeMillis()
                            item.status = DownloadStatus.FailedStatus.failed
                            FileTypeHelper.reportDownloadFailure(item)
                            item.cnUpdate()
                            DownloadManager2.updateTaskAsync(item)
                            DownloadEventReporter.reportDownloadFailed(item, cause.name + "::" + realCause?.localizedMessage)
                        }
                    }
                }, delayMillis)
            }

            else -> {
                // do-nothing
            }
        }
    }

    override fun a(task: e, blockIndex: Int, requestHeaderFields: Map<String, MutableList<String>>) {
        AppLog.i("DownloadManager", "OkDownloadListener connectStart task:$task ; blockIndex:$blockIndex")
    }

    override fun a(task: e, blockIndex: Int, responseCode: Int, responseHeaderFields: Map<String, MutableList<String>>) {
        AppLog.i("DownloadManager", "OkDownloadListener connectEnd task:$task ; blockIndex:$blockIndex ; responseCode$responseCode")
    }
}
