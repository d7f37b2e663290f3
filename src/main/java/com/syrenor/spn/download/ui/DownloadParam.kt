package com.syrenor.spn.download.ui

import android.os.Parcel
import android.os.Parcelable
import com.syrenor.dao.gen.DownloadItemData
import org.json.JSONObject

/**
 * Public properties expose getters only, so changes go through the setX methods, which chain, e.g.
 * DownloadParam().setUrl(u).setFileName(n).addHeader(k, v).
 */
class DownloadParam : Parcelable {
    var url: String = ""
        private set
    private var cover: String = ""
    var mimeType: String = ""
        private set
    private var method: String = "Get"
    private var postBody: String = ""
    var totalBytes: Long = -1
        private set
    var fileName: String = ""
        private set
    var caller: String = "webpage"
        private set
    var parentFolder: String = ""
        private set
    /**
     * Each header name maps to every value added for it, in insertion order; in the Parcel it is
     * written as a count followed by name and value-list pairs.
     */
    private var headers: HashMap<String, MutableList<String>> = HashMap()
    private var m3u8Folder: String = ""
    private var videoCodec: String = ""
    var srcUrl: String = ""
        private set
    private var srcUrlTitle: String = ""
    private var source: String = ""
    private var resolution: String = ""
    var userAgent: String = ""
        private set
    var contentDisposition: String = ""
        private set
    var referer: String = ""
        private set
    var cookie: String = ""
        private set
    private var durationStr: String = ""
    private var duration: Long = -1
    private var trace: Boolean = false
    private var m3u8: Boolean = false
    private var averageSpeed: Long = 0

    constructor() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method but not the other shifts every later read. Null strings come back as
     * empty strings, and booleans are rebuilt from the 1 or 0 int written for them.
     */
    constructor(parcel: Parcel) : this() {
        url = parcel.readString() ?: ""
        cover = parcel.readString() ?: ""
        mimeType = parcel.readString() ?: ""
        method = parcel.readString() ?: ""
        postBody = parcel.readString() ?: ""
        totalBytes = parcel.readLong()
        fileName = parcel.readString() ?: ""
        caller = parcel.readString() ?: ""
        parentFolder = parcel.readString() ?: ""
        userAgent = parcel.readString() ?: ""
        durationStr = parcel.readString() ?: ""
        duration = parcel.readLong()
        contentDisposition = parcel.readString() ?: ""
        referer = parcel.readString() ?: ""
        trace = parcel.readInt() == 1
        cookie = parcel.readString() ?: ""
        m3u8 = parcel.readInt() == 1
        m3u8Folder = parcel.readString() ?: ""
        srcUrl = parcel.readString() ?: ""
        srcUrlTitle = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        resolution = parcel.readString() ?: ""
        averageSpeed = parcel.readLong()
        videoCodec = parcel.readString() ?: ""
        // The header count comes before the entries; a null key or list becomes an empty string or
        // empty list, and a repeated key keeps the last list read.
        val headerCount = parcel.readInt()
        for (i in 0 until headerCount) {
            val key = parcel.readString() ?: ""
            headers[key] = parcel.createStringArrayList() ?: ArrayList()
        }
    }


    /**
     * Appends to the key's value list, creating the list on first use, so adding the same name
     * twice keeps both values instead of replacing the first.
     */
    fun addHeader(key: String, value: String): DownloadParam {
        var array = headers[key]
        if (array == null) {
            array = ArrayList()
            headers[key] = array
        }
        array.add(value)
        return this
    }

    fun setVideoCodec(code: String): DownloadParam {
        this.videoCodec = code
        return this
    }


    fun setReferer(refer: String): DownloadParam {
        this.referer = refer
        return this
    }

    fun setTotalBytes(totalBytes: Long): DownloadParam {
        this.totalBytes = totalBytes
        return this
    }

    fun setCaller(call: String): DownloadParam {
        this.caller = call
        return this
    }

    fun setTrace(trace: Boolean): DownloadParam {
        this.trace = trace
        return this
    }

    fun setM3u8(m3u8: Boolean): DownloadParam {
        this.m3u8 = m3u8
        return this
    }


    fun setM3u8Folder(folder: String): DownloadParam {
        this.m3u8Folder = folder
        return this
    }


    fun setParentFolder(dir: String): DownloadParam {
        this.parentFolder = dir
        return this
    }


    fun setSource(source: String): DownloadParam {
        this.source = source
        return this
    }

    fun setUrl(url: String): DownloadParam {
        this.url = url
        return this
    }

    fun setCover(cover: String): DownloadParam {
        this.cover = cover
        return this
    }

    fun setSrcUrl(srcUrl: String): DownloadParam {
        this.srcUrl = srcUrl
        return this
    }

    fun setSrcUrlTitle(srcUrlTitle: String): DownloadParam {
        this.srcUrlTitle = srcUrlTitle
        return this
    }

    fun setMimeType(type: String): DownloadParam {
        this.mimeType = type
        return this
    }

    fun setFileName(filename: String): DownloadParam {
        this.fileName = filename
        return this
    }


    fun setUserAgent(agent: String): DownloadParam {
        this.userAgent = agent
        return this
    }

    fun setResolution(resolution: String): DownloadParam {
        this.resolution = resolution
        return this
    }


    fun setDurationStr(ds: String): DownloadParam {
        this.durationStr = ds
        return this
    }

    fun setDuration(duration: Long): DownloadParam {
        this.duration = duration
        return this
    }


    fun setContentDisposition(disposition: String): DownloadParam {
        this.contentDisposition = disposition
        return this
    }


    /**
     * Flags are ignored and every field is written unconditionally, so the layout is identical for
     * each instance and must stay in step with the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.url)
        parcel.writeString(this.cover)
        parcel.writeString(this.mimeType)
        parcel.writeString(this.method)
        parcel.writeString(this.postBody)
        parcel.writeLong(this.totalBytes)
        parcel.writeString(this.fileName)
        parcel.writeString(this.caller)
        parcel.writeString(this.parentFolder)
        parcel.writeString(this.userAgent)
        parcel.writeString(this.durationStr)
        parcel.writeLong(this.duration)
        parcel.writeString(this.contentDisposition)
        parcel.writeString(this.referer)
        parcel.writeInt(if (this.trace) 1 else 0)
        parcel.writeString(this.cookie)
        parcel.writeInt(if (this.m3u8) 1 else 0)
        parcel.writeString(this.m3u8Folder)
        parcel.writeString(this.srcUrl)
        parcel.writeString(this.srcUrlTitle)
        parcel.writeString(this.source)
        parcel.writeString(this.resolution)
        parcel.writeLong(this.averageSpeed)
        parcel.writeString(this.videoCodec)
        parcel.writeInt(this.headers.size)
        for ((key, values) in this.headers) {
            parcel.writeString(key)
            parcel.writeStringList(values)
        }
    }

    /**
     * Builds a new entity field by field; the entity's title is taken from fileName.
     */
    fun toDownloadItemData(): DownloadItemData {
        val downloadItemData = DownloadItemData()
        downloadItemData.url = this.url
        downloadItemData.cover = this.cover
        downloadItemData.srcUrl = this.srcUrl
        downloadItemData.srcUrlTitle = this.srcUrlTitle
        downloadItemData.header = JSONObject(this.headers).toString()
        downloadItemData.title = this.fileName
        downloadItemData.parentFolder = this.parentFolder
        downloadItemData.method = this.method
        downloadItemData.mimeType = this.mimeType
        if (this.totalBytes > 0) {
            downloadItemData.totalBytes = this.totalBytes
        }
        downloadItemData.isM3u8 = this.m3u8

        downloadItemData.m3u8Folder = this.m3u8Folder
        downloadItemData.postBody = this.postBody
        downloadItemData.caller = this.caller
        downloadItemData.videoCodec = this.videoCodec
        downloadItemData.source = this.source
        downloadItemData.resolution = this.resolution
        downloadItemData.averageSpeed = this.averageSpeed
        // A positive duration is narrowed to Int here and may be overwritten below when
        // durationStr is set.
        if (this.duration > 0) {
            downloadItemData.duration = this.duration.toInt()
        }

        //将duration字符串转换成具体时间
        var duration: Int = 0
        // Reads durationStr as seconds, m:s or h:m:s and stores milliseconds; e.g. "1:02:03" gives
        // 1*3600 + 2*60 + 3 = 3723 seconds, stored as 3723000.
        if (this.durationStr.isNotEmpty()) {
            val timeArray = durationStr.split(":")
            // A part that is not a number throws NumberFormatException, which is caught before the
            // assignment runs, so duration stays 0.
            try {
                // With more than three parts no branch matches, and duration also stays 0.
                when (timeArray.size) {
                    1 -> {
                        duration = timeArray[0].toInt()
                    }
                    2 -> {
                        duration = timeArray[0].toInt() * 60 + timeArray[1].toInt()
                    }
                    3 -> {
                        duration = timeArray[0].toInt() * 3600 + timeArray[1].toInt() * 60 + timeArray[2].toInt()
                    }
                }
            } catch (e: Exception) {
            }
            // Runs whenever durationStr is non-empty, so a failed parse stores 0 and replaces any
            // value set from the numeric duration above.
            downloadItemData.duration = duration * 1000
        }
        return downloadItemData
    }

    override fun toString(): String {
        // Shows only a subset of fields; headers, cookie, user agent and sizes are left out of the
        // text.
        return "DownloadParam(url='$url', cover='$cover', fileName='$fileName', caller='$caller', srcUrl='$srcUrl', referer='$referer')"
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = ParamCreator()
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray returns a null-filled array of
     * the requested size.
     */
    class ParamCreator : Parcelable.Creator<DownloadParam> {

        override fun createFromParcel(parcel: Parcel): DownloadParam {
            return DownloadParam(parcel)
        }

        override fun newArray(size: Int): Array<DownloadParam?> {
            return arrayOfNulls(size)
        }

    }
}
