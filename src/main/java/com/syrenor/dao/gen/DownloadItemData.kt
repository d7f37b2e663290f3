/*
 * Holds one download task's record (source and target locations, byte counts, status, grouping,
 * access flags) and lets it act on its own database row. __setDaoSession attaches the item to a
 * session and its DAO, and cnUpdate, cnDelete and cnRefresh then route through that DAO; before
 * attachment they throw DaoException. Status, access flags and effects are modeled as sealed
 * objects with numeric ids, and any change of status id stamps lastResumeTime. The remaining
 * helpers derive progress text, file paths and flag bits from the fields.
 */
package com.syrenor.dao.gen

import com.sysatro.dao.DaoException
import java.io.File
import kotlin.math.min

open class DownloadItemData {

    var btId: String? = null

    /**
     *  是 磁力链 转换而来，(BT下载 -> URL) 双重任务
     */
    var btFromMagnet: Boolean? = false

    var caller: String = "webpage"

    /**
     * 表示是否支持断点续传 false 不支持，需要从头开始传 true 支持断点续传
     */
    var supportReDownload: Boolean = true

    var videoCodec: String = ""

    var srcUrl: String = ""

    var srcId: String = ""

    var srcUrlTitle: String = ""

    var source: String = ""

    var resolution: String = ""

    var accessFlag: Long = AccessFlag.NoFlag.id

    var sourceFlag: Int = -1

    var afterEffects: AfterEffects = DownloadItemTypeConverter().fromCode(0)

    var duration: Int = 0

    var speed: String = ""

    var id: Long? = null

    var header: String? = null
    var method: String? = null

    var mimeType: String? = null

    var totalBytes: Long = 0

    var currentBytes: Long = 0

    var averageSpeed: Long = 0

    /**
     * Only a change of status id stamps lastResumeTime, so assigning the same status again leaves
     * the timestamp as it was.
     */
    var status: DownloadStatus = DownloadItemKeyConverter().fromCode(1)
         set(value) {
             if (field.id != value.id) {
                 lastResumeTime = System.currentTimeMillis()
             }
             field = value
         }

    var title: String? = null

    var url: String? = null

    var postBody: String? = null

    var parentFolder: String? = null

    var lastmod: Long = 0

    //视频定制下载存储的父文件夹
    var m3u8Folder: String? = null

    var isM3u8: Boolean = false

    //是否为视频组下载(音视频单独下载)
    var isGroupTask: Boolean = false

    var groupType: Int = 0

    var groupStatus: Int = 0

    var groupId: String? = null

    //最大为1000
    var progress: Int = 0
        set(value) {
            field = min(1000, value)
        }

    var cover: String? = null

    var addPlaylistTime: Long = 0

    var addPrivateTime: Long = 0

    //最后一次暂停or恢复的时间
    var lastResumeTime: Long = 0

    var lastDownloadTime: Long = 0

    var md5: String? = null

    //最后一次开始下载时间
    var startDownloadTime: Long = 0

    var audioPath: String? = null

    var okTaskId: Int = 0

    var isHoriShow: Boolean = false

    var isChecked: Boolean = false

    var groupPosition: Int = 0

    var childPosition: Int = 0

    //视频组下载
    var videoGroupPosition: Int = 0

    var videoChildPosition: Int = 0

    var hintCounter = 0

    var autoMerge: Boolean = false

    /**
     * Ids are bit masks over accessFlag, with bit 3 (8) for the playlist and bit 4 (16) for
     * private. The Cleared ids are the flag minus one, so PrivateFlagCleared is 15.
     */
    sealed class AccessFlag (val id: Long) {
        object PrivateFlag: AccessFlag(1L shl 4)
        object PrivateFlagCleared: AccessFlag((1L shl 4) - 1)
        object PlayListFlag: AccessFlag(1L shl 3)
        object PlayListFlagCleared: AccessFlag((1L shl 3) - 1)
        object NoFlag: AccessFlag(0L)

        override fun toString(): String {
            return id.toString()
        }
    }

    /**
     * Only id 1 maps to AfterEffectsOn; fromId returns AfterEffectsOff for every other id.
     */
    sealed class AfterEffects(val id: Int) {
        object AfterEffectsOff: AfterEffects(0)
        object AfterEffectsOn: AfterEffects(1)
        companion object {
            fun fromId(id: Int): AfterEffects {
                return if (id == AfterEffectsOn.id) {
                    AfterEffectsOn
                } else AfterEffectsOff
            }
        }
    }

    /**
     * Ids are distinct powers of two, except RunningStatus, which is 2. fromId has no branch for
     * UnknownStatus (64) or RunningMergeFailedStatus (2048), so those ids and any unmatched id
     * come back as FailedStatus.
     */
    sealed class DownloadStatus (val id: Int, private var tag: String?) {
        object PendingStatus: DownloadStatus(1, "Pending")
        object RunningStatus: DownloadStatus(2, "Running")
        object RunningAudioDownloadStatus: DownloadStatus(32, "Running_Audio_Download")
        object RunningAudioDownloadRunningStatus: DownloadStatus(1 shl 7, "Running_Audio_Download_RUNNING")
        object RunningAudioDownloadDoneStatus: DownloadStatus(1 shl 8, "Running_Audio_Download_DONE")
        object RunningMergeStatus: DownloadStatus(1 shl 9, "Running_Merge")
        object RunningMergeDoneStatus: DownloadStatus(1 shl 10, "Running_Merge_DONE")
        object RunningMergeFailedStatus: DownloadStatus(1 shl 11, "Running_Merge_FAILED")
        object PausedStatus: DownloadStatus(4, "Paused")
        object SucceededStatus: DownloadStatus(8, "Succeeded")
        object FailedStatus: DownloadStatus(16, "Failed")
        object ProcessStatus: DownloadStatus(4096, "Process")
        object UnknownStatus: DownloadStatus(1 shl 6, "Unknow")

        override fun toString(): String {
            return tag.toString()
        }

        companion object {
            fun fromId(id: Int) : DownloadStatus {
                return when (id) {
                    PendingStatus.id -> {PendingStatus}
                    RunningStatus.id -> {RunningStatus}
                    PausedStatus.id -> {PausedStatus}
                    SucceededStatus.id -> {SucceededStatus}
                    FailedStatus.id -> {FailedStatus}
                    ProcessStatus.id -> {ProcessStatus}
                    RunningAudioDownloadStatus.id -> {RunningAudioDownloadStatus}
                    RunningAudioDownloadRunningStatus.id -> {RunningAudioDownloadRunningStatus}
                    RunningAudioDownloadDoneStatus.id -> {RunningAudioDownloadDoneStatus}
                    RunningMergeStatus.id -> {RunningMergeStatus}
                    RunningMergeDoneStatus.id -> {RunningMergeDoneStatus}
                    else -> {FailedStatus}
                }
            }
        }
    }

    companion object {
        const val SourceLocal = 1
        const val TABLE_VERSION = 12
    }

    constructor()

    constructor(id: kotlin.Long?) {
        this.id = id
    }

    /**
     * Fields that are not parameters keep their declared defaults, for example speed, btId,
     * autoMerge and the list positions. progress goes through its setter and is therefore capped
     * at 1000.
     */
    constructor(id: kotlin.Long?, header: kotlin.String?, method: kotlin.String?, mimeType: kotlin.String?, totalBytes: kotlin.Long, currentBytes: kotlin.Long, status: DownloadStatus, title: kotlin.String?, url: kotlin.String?, postBody: kotlin.String?, parentFolder: kotlin.String?, lastmod: kotlin.Long, duration: kotlin.Int, caller: kotlin.String, supportReDownload: kotlin.Boolean, isM3u8: kotlin.Boolean, m3u8Folder: kotlin.String?, progress: kotlin.Int, videoCodec: kotlin.String, srcUrl: kotlin.String, srcId: kotlin.String, afterEffects: AfterEffects, accessFlag: kotlin.Long, cover: kotlin.String?, addPlaylistTime: kotlin.Long, addPrivateTime: kotlin.Long, sourceFlag: kotlin.Int, lastResumeTime: kotlin.Long, lastDownloadTime: kotlin.Long, md5: kotlin.String?, source: kotlin.String, resolution: kotlin.String, startDownloadTime: kotlin.Long, isGroupTask: kotlin.Boolean, groupType: kotlin.Int, groupId: kotlin.String?, groupStatus: kotlin.Int, audioPath: kotlin.String?, okTaskId: kotlin.Int, srcUrlTitle: kotlin.String, averageSpeed: kotlin.Long) {
        this.id = id
        this.header = header
        this.method = method
        this.mimeType = mimeType
        this.totalBytes = totalBytes
        this.currentBytes = currentBytes
        this.averageSpeed = averageSpeed
        // The status setter stamps lastResumeTime here, but the assignment further down overwrites
        // it with the passed lastResumeTime.
        this.status = status
        this.title = title
        this.url = url
        this.postBody = postBody
        this.parentFolder = parentFolder
        this.lastmod = lastmod
        this.duration = duration
        this.caller = caller
        this.supportReDownload = supportReDownload
        this.isM3u8 = isM3u8
        this.m3u8Folder = m3u8Folder
        this.progress = progress
        this.videoCodec = videoCodec
        this.srcUrl = srcUrl
        this.srcId = srcId
        this.srcUrlTitle = srcUrlTitle
        this.afterEffects = afterEffects
        this.accessFlag = accessFlag
        this.cover = cover
        this.addPlaylistTime = addPlaylistTime
        this.addPrivateTime = addPrivateTime
        this.sourceFlag = sourceFlag
        this.lastResumeTime = lastResumeTime
        this.lastDownloadTime = lastDownloadTime
        this.md5 = md5
        this.source = source
        this.resolution = resolution
        this.startDownloadTime = startDownloadTime
        this.isGroupTask = isGroupTask
        this.groupId = groupId
        this.groupType = groupType
        this.groupStatus = groupStatus
        this.audioPath = audioPath
        this.okTaskId = okTaskId
    }

    /**
     * daoSession and myDao stay null until __setDaoSession runs; cloneItem does not carry them
     * over.
     */
    private var daoSession: DownloadDaoSession? = null

    /** Used for active entity operations.  */
    private var myDao: DownloadItemDataDao? = null

    //新对象的 url 取自 srcUrl
    fun cloneItem() : DownloadItemData {
        return DownloadItemData(id, header, method, mimeType, totalBytes, currentBytes, status, title, srcUrl, postBody, parentFolder, lastmod, duration, caller, supportReDownload, isM3u8, m3u8Folder, progress, videoCodec, srcUrl, srcId, afterEffects, accessFlag, cover, addPlaylistTime, addPrivateTime, sourceFlag, lastResumeTime, lastDownloadTime, md5, source, resolution, startDownloadTime, isGroupTask, groupType, groupId, groupStatus, audioPath, okTaskId, srcUrlTitle, averageSpeed)
    }

    /**
     * Must run before cnDelete, cnUpdate or cnRefresh, which otherwise throw DaoException.
     */
    fun __setDaoSession(daoSession: DownloadDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.downloadItemDao
    }

    /**
     * Each of the cn operations checks attachment first, so the non-null assertion on myDao cannot
     * fail after a successful check.
     */
    fun cnDelete() {
        __throwIfDetached()
        myDao!!.rxDelete().runWithoutListener(this)
    }

    fun beforeBindValues(){}

    //update 到数据库中
    fun cnUpdate() {
        __throwIfDetached()
        myDao!!.rxUpdate().runWithoutListener(this)
    }

    fun cnRefresh() {
        __throwIfDetached()
        myDao!!.rxRefresh().runWithoutListener(this)
    }

    /** throws DaoException if the entity is detached.  */
    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

    /**
     * A nonzero progress is returned as-is with a percent sign, without scaling. Otherwise integer
     * Long division is used: 250 of 1000 bytes gives "25%". A totalBytes of 0 throws
     * ArithmeticException, which is caught, so the result is an empty string.
     */
    fun getDownloadPercent(): String {
        if (progress != 0) {
            return "$progress%"
        }

        var percent: String = ""
        try {
            percent = "${100 * currentBytes / totalBytes}%"
        } catch (ignore: Exception) {
        }
        return percent
    }

    /**
     * Follows the same path as getDownloadPercent, but returns 0 instead of an empty string when
     * totalBytes is 0.
     */
    fun getDownloadProgress() : Int {
        if (progress != 0) {
            return progress
        }
        var percent = 0
        try {
            percent = (100 * currentBytes / totalBytes).toInt()
        } catch (ignore: Exception) {

        }
        return percent
    }

    /**
     * Plain string concatenation, so a null parentFolder or title appears in the path as the text
     * "null".
     */
    fun getFileAbsName() : String {
        return parentFolder + File.separator + title
    }

    fun getM3u8HideFile() : String {
        return m3u8Folder + File.separator + title
    }

    /**
     * Tests bit 4; with accessFlag 24 (private and playlist), 24 and 16 is 16, which is positive,
     * so the result is true.
     */
    fun privateStatus() : Boolean {
        return (accessFlag and AccessFlag.PrivateFlag.id) > 0
    }

    fun playListStatus() : Boolean {
        return (accessFlag and AccessFlag.PlayListFlag.id) > 0
    }

    fun setPlayListStatus(state: Boolean) {
        if (state) {
            accessFlag = accessFlag or AccessFlag.PlayListFlag.id
        } else {
            // Masking with the inverse clears only bit 3: 24 and the inverse of 8 gives 16, which
            // keeps the private bit.
            accessFlag = accessFlag and AccessFlag.PlayListFlag.id.inv()
        }
    }

    fun setPrivateStatus(state: Boolean) {
        if (state) {
            accessFlag = accessFlag or AccessFlag.PrivateFlag.id
        } else {
            // Masking with 15 clears bit 4 and every higher bit: 24 and 15 gives 8, leaving only
            // the playlist bit.
            accessFlag = accessFlag and AccessFlag.PrivateFlagCleared.id
        }
    }

    /**
     * The result is true only when a callback is registered and its isDownloaded returns true;
     * getCallback is read twice.
     */
    fun isVideoType() : Boolean {
       return if (MusicPlayerLauncher.getCallback() != null)
            MusicPlayerLauncher.getCallback().isDownloaded(this) == true else false
    }

    /**
     * Returns null when no callback is registered; otherwise the callback builds the okdownload
     * task from this item.
     */
    fun buildTask(): com.liulishuo.okdownload.DownloadTask? {
       return if (MusicPlayerLauncher.getCallback() != null)
            MusicPlayerLauncher.getCallback().createTask(this) else null
    }

    /**
     * The match is a case-sensitive substring test for "mp4v", so an empty codec gives false.
     */
    fun isMpeg() : Boolean {
        if (videoCodec.isEmpty()) {
            return false
        }
        return if (videoCodec.contains("mp4v")) true else false
    }

    /**
     * accessFlag is printed as binary padded to five digits, so the private and playlist bits are
     * easy to read.
     */
    override fun toString(): String {
        return "di($id grp=$isGroupTask gt=$groupType gs =$groupStatus '$speed', per=$progress" +
                " ,$status, $title,  f=${toBinary(accessFlag, 5)}" +
                " -md5=${md5}" +
                " -hash=${hashCode()}"  +
                " s=${sourceFlag})"
    }

    fun toBinary(num: Long, maxLen: Int): String {
        // The format left-pads with spaces, which are then turned into zeros: 8 with maxLen 5
        // gives "01000". Longer values are not truncated, so 24 with maxLen 3 gives "11000".
        return String.format("%" + maxLen + "s", num.toString(2)).replace(" ".toRegex(), "0")
    }

    /**
     * Two items are equal when they have the same runtime class and match on id, mimeType,
     * currentBytes, status, progress, srcId, speed and title. Items that differ only in other
     * fields, such as url or totalBytes, compare equal. Status objects are singletons, so
     * comparing them compares identity.
     */
    override fun equals(obj: Any?): Boolean {
        if (this.javaClass != obj?.javaClass) {
            return false
        }
        obj as DownloadItemData
        if (this.id != obj.id) {
            return false
        } else if (this.mimeType != obj.mimeType) {
            return false
        } else if (this.currentBytes != obj.currentBytes) {
            return false
        } else if (this.status != obj.status) {
            return false
        } else if (this.progress != obj.progress) {
            return false
        } else if (this.srcId != obj.srcId) {
            return false
        } else if (this.speed != obj.speed) {
            return false
        } else if (this.title != obj.title) {
            return false
        }
        return true
    }
}
