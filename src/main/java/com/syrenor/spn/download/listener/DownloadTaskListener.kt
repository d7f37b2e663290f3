/*
 * Keeps each download's DownloadItemData record in step with OkDownload's callbacks. Every
 * callback that reads the item casts the tag without a check, so the data tag must be set before
 * the task is enqueued. taskStart and infoReady stamp the start time and total size, and progress
 * recomputes speed, progress in parts per thousand and media duration. taskEnd settles the
 * outcome: completed playlist and group items are handed back to DownloadTaskManager, other
 * completed items are marked succeeded, and failures are retried twice before the item is marked
 * failed. Updated items go to DownloadTaskManager for storage and to DownloadEventReporter for
 * reporting.
 */
package com.syrenor.spn.download.listener

import android.media.MediaMetadataRetriever

import co.melvono.lib.strongswan.StatUtils

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus
import com.syrenor.base.AppLog
import com.syrenor.spn.download.DownloadEventReporter
import com.syrenor.spn.download.DownloadTaskManager
import com.syrenor.spn.download.ui.helper.FileTypeHelper
import com.syrenor.spn.util.MediaTypeDetector
import com.syrenor.spn.filebrowser.FileOpener
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.Logger
import com.sysatro.busy.BusyManager
import com.calmeto.main.home.bean.EventbusEvents
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.DebugLog
import us.zaltemex.common.cache.Md5Util
import us.zaltemex.common.cache.Prefs

// Tag 251168624 holds the task's DownloadItemData, tag 251168625 its retry count.
open class DownloadTaskListener : DownloadListener4WithSpeed() {
    /**
     * Any start time below 100 counts as unset, so a task that restarts keeps the time of its
     * first start.
     */
    override fun taskStart(task: DownloadTask) {
        AppLog.i("DownloadManager", "OkDownloadListener taskStart task:$task")
        val view = task.getTag(251168624) as DownloadItemData
        if (view.startDownloadTime < 100) {
            view.startDownloadTime = System.currentTimeMillis()
        }
        DownloadEventReporter.Companion.reportDownloadStarted(view)
    }

    /**
     * Runs once OkDownload knows the breakpoint info. An item already marked succeeded returns
     * here without being changed or reported again.
     */
    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        AppLog.i("DownloadManager", "OkDownloadListener infoReady task:$task ; breakpointInfo:$info ; fromBreakpoint:$fromBreakpoint")
        val item = task.getTag(251168624) as DownloadItemData
        if (item.status == DownloadStatus.SucceededStatus) {
            return
        }
        // The server's total length is used only when the item has no size yet, so a size that is
        // already stored wins.
        if (item.totalBytes <= 0) {
            item.totalBytes = info.totalLength
        }

        item.lastmod = System.currentTimeMillis()
        item.groupStatus = 0
        item.cnUpdate()
        DownloadEventReporter.Companion.reportTaskStart(item)
    }

    /**
     * Only logs. Per-block progress does not touch the item, which is updated in progress.
     */
    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        AppLog.i("DownloadManager", "OkDownloadListener progressBlock task:$task ; blockIndex:$blockIndex ; currentBlockOffset:$currentBlockOffset ")
    }

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        val speed = taskSpeed.speed()
        AppLog.i("DownloadManager", "OkDownloadListener progress task:$task ; currentOffset:$currentOffset ; taskSpeed:$speed  ${Thread.currentThread().name}")

        val item = task.getTag(251168624) as DownloadItemData
        // Each tick averages the stored speed with the newest sample. From 0, a sample of 800 is
        // stored as is ((0+800)/1), and a next sample of 400 gives (800+400)/2 = 600, so recent
        // samples count the most.
        item.averageSpeed = (item.averageSpeed + taskSpeed.getBytesPerSecondAndFlush()) / if (item.averageSpeed == 0L) 1 else 2
        // Fraction of totalBytes done. It is stored in parts per thousand, so 0.25 becomes 250.
        val progress = currentOffset * 1.0f / item.totalBytes
        item.currentBytes = currentOffset
        if (item.isGroupTask) {
            item.groupStatus = 0
            // Group tasks scale this phase to 70 percent: half done gives 1000*0.5*0.7 = 350, so
            // this phase never goes above 700.
            item.progress = (1000 * progress * 0.7f).toInt()
            // Only the first tick, while hintCounter is still 0, shows a text label instead of the
            // speed. The label reads "Music" when mimeType contains m4a or mp3.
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
        // The duration is read from the partly written file. If reading or parsing fails, the
        // duration stays 0 and the next tick tries again. release runs in finally, so the
        // retriever is freed either way.
        if (item.duration == 0) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(item.getFileAbsName())
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                item.duration = Integer.parseInt(durationStr)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                mmr.release()
            }
        }
        item.cnUpdate()

        // With exactly one active task the item goes to stopAndSaveTaskAsync, and otherwise it is
        // only updated.
        if (DownloadTaskManager.countActiveTasks() == 1) {
            DownloadTaskManager.stopAndSaveTaskAsync(item)
        } else {
            DownloadTaskManager.updateTaskAsync(item)
        }
    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {
        AppLog.i("DownloadManager", "OkDownloadListener blockEnd task:$task ; blockIndex:$blockIndex ; info:$info")
    }

    /**
     * Maps OkDownload's end cause to the item's final state. Causes not listed below leave the
     * item as it is.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        AppLog.i("DownloadManager", "OkDownloadListener taskEnd task:$task ; cause:$cause  realCause:$realCause    ${Thread.currentThread().name}  speed:${taskSpeed.speed()}")

        val item = task.getTag(251168624) as DownloadItemData
        when (cause) {
            EndCause.COMPLETED -> {
                // M3U8 and group items return before being marked succeeded. parsePlaylist or
                // expandMasterTask, with the audio status set for groups, carry them on from here.
                if (item.isM3u8) {
                    AppLog.i("DownloadManager", "OkDownloadListener taskEnd parseM3u8PlayList:$item")
                    DownloadTaskManager.parsePlaylist(item)
                    return
                } else if (item.isGroupTask) {
                    item.groupStatus = DownloadStatus.RunningAudioDownloadStatus.id
                    DownloadTaskManager.expandMasterTask(item)
                    return
                } else {
                    // A detected video gets the generic video MIME type. The counter for the
                    // current app version goes up only while it is at most 3, so it stops at 4.
                    if (MediaTypeDetector.instance.isVideoFile(item.getFileAbsName())) {
                        item.mimeType = "video/*"
                        val appVer = StatUtils.getVersionName(BaseApplication.getContext())
                        val videoCount: Int = Prefs.getInt(appVer + "rate_us_download_video", 0)
                        if (videoCount <= 3) {
                            Prefs.putInt(appVer + "rate_us_download_video", videoCount + 1)
                        }
                    }
                    var itemMime = if (item.mimeType.isNullOrEmpty()) FileOpener.getMimeType(item.getFileAbsName()) else item.mimeType
                    // The item is marked succeeded before its MD5 is computed. md5OfFilePath reads
                    // the whole file on this callback thread.
                    item.status = DownloadStatus.SucceededStatus
                    item.lastmod = System.currentTimeMillis()
                    item.md5 = Md5Util.md5OfFilePath(item.getFileAbsName())
                    FileTypeHelper.instance.reportDownloadSuccess(item)
                    item.cnUpdate()
                    if (BaseApplication.debugMode) {
                        DownloadTaskManager.stopTaskAsync(item)
                    }
                    DownloadTaskManager.updateTaskAsync(item)
                    DownloadTaskManager.deleteTaskFileAsync(item)
                    DownloadEventReporter.Companion.reportTaskFinished(item)
                    Logger.d("mtest", "EndCause.COMPLETED")
                    BusRegistrar.post(EventbusEvents.DownloadFileSucEvent())
                }
            }

            EndCause.CANCELED -> {
                // The old status is kept before it is overwritten, so the report can tell a pause
                // from another cancel, for example "CANCELED::Paused" against "CANCELED::Cancel".
                val wasPaused = item.status == DownloadStatus.PausedStatus
                if (item.status != DownloadStatus.PausedStatus) {
                    item.lastmod = System.currentTimeMillis()
                    item.status = DownloadStatus.PausedStatus
                    item.cnUpdate()
                }
                // The item goes to updateTaskAsync even when it was already paused and cnUpdate
                // was skipped.
                DownloadTaskManager.updateTaskAsync(item)
                DownloadEventReporter.Companion.reportDownloadFailed(item, cause.name + "::" + if (wasPaused) "Paused" else "Cancel")
            }

            EndCause.ERROR, EndCause.PRE_ALLOCATE_FAILED
            , EndCause.SAME_TASK_BUSY, EndCause.FILE_BUSY -> {
                // The failure counter is kept per app version and grows only while at most 2, so
                // it stops at 3.
                val appVer = StatUtils.getVersionName(BaseApplication.getContext())
                val failCount: Int = Prefs.getInt(appVer + "rate_us_download_fail", 0)
                if (failCount <= 2) {
                    Prefs.putInt(appVer + "rate_us_download_fail", failCount + 1)
                }
                // The retry count lives in the second tag. A missing tag or one that is not an Int
                // counts as 0.
                val retryObj = task.getTag(251168625)
                val retryCount = retryObj as? Int ?: 0
                DebugLog.debug("DownloadManager", "taskRetry: retryCount = $retryCount")
                // Counts 0 and 1 wait 1000 ms and then enqueue again, and count 2 fails at once.
                // So a task gets its first run plus two retries: 0 and 1 retry, and 2 fails.
                val delayMillis = if (retryCount < 2) 1000L else 0L
                BusyManager.postDelayed(object : Runnable {
                    override fun run() {
                        if (retryCount < 2) {
                            DebugLog.debug("DownloadManager", "taskRetry: ${task.toString()},cause: ${cause.name}")
                            // The task is enqueued with this same listener, so its next end comes
                            // back into this branch with the new count.
                            task.enqueue(this@DownloadTaskListener)
                            task.addTag(251168625, retryCount + 1)
                        } else {
                            // Final failure: the item is marked failed, recorded as a failure,
                            // stored, and reported with the cause name and the message of the
                            // underlying exception.
                            item.lastmod = System.currentTimeMillis()
                            item.status = DownloadStatus.FailedStatus
                            FileTypeHelper.instance.reportDownloadFailure(item)
                            item.cnUpdate()
                            DownloadTaskManager.updateTaskAsync(item)
                            DownloadEventReporter.Companion.reportDownloadFailed(item, cause.name + "::" + realCause?.localizedMessage)
                        }
                    }
                }, delayMillis)
            }

            else -> {
                // do-nothing
            }
        }
    }

    /**
     * Only logs. Connection start and end do not change the item.
     */
    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
        AppLog.i("DownloadManager", "OkDownloadListener connectStart task:$task ; blockIndex:$blockIndex")
    }

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
        AppLog.i("DownloadManager", "OkDownloadListener connectEnd task:$task ; blockIndex:$blockIndex ; responseCode$responseCode")
    }
}
