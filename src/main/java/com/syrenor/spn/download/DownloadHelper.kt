/*
 * Turns a browser download request into a queued download task, with a popup and analytics events
 * along the way. After the storage permission is granted, handleDownload settles the file name and
 * MIME type on the DownloadParam, and launchDownload cleans the name and hands the param to
 * startTask. startTask posts downloadSingle to BusyManager. prepareParams then checks storage and
 * free space, escapes the URL, attaches the cookie and headers, and marks m3u8 streams, running
 * the callback once for each param that passes. downloadSingle, downloadAndCheck and downloadAll
 * differ only in which DownloadTaskManager call follows those checks.
 */
package com.syrenor.spn.download

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.core.content.ContextCompat
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.BrowserNavigator
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.download.ui.helper.FileTypeHelper
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.filebrowser.FileOpener
import com.syrenor.spn.share.ShareMediaUtils
import com.syrenor.spn.ui.ClickPopupMenu
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.base.AppLog
import com.syrenor.util.EncodingUtils
import com.syrenor.util.FileUtils
import com.syrenor.util.RomUtils
import com.syrenor.process.UrlUtils
import com.sysatro.busy.BusyManager
import com.tx.webkit.CookieManager
import com.tx.webkit.CookieSyncManager
import free.speedvpn.video.downloader.R
import java.io.File
import java.net.URLDecoder
import java.util.UUID

object DownloadHelper {

    private var YOUKU_URL_PATTERN = "^htt(?:p|ps)://(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\" +
            ".(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]" +
            "|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)/youku/.*"

    /**
     * URL-decodes a file name, converting its encoding when it is not UTF-8.
     */
    private fun decodeName(name: String?): String? {

        // Stays null for a null or empty name, or when detection or decoding throws, which makes
        // handleDownload fall back to guessFileName.
        var decodedName: String? = null

        when {
            name != null && name.isNotEmpty() -> try {
                val encoding = EncodingUtils.detectEncoding(name)

                // A null detected encoding is compared as an empty string, so it takes the
                // non-UTF-8 branch.
                if ("UTF-8".equals(encoding ?: "", ignoreCase = true)) {
                    decodedName = URLDecoder.decode(name, "UTF-8")
                } else {
                    // For other encodings the name is converted to UTF-8, URL-decoded, then
                    // converted with the detected encoding again.
                    val utf8Name = EncodingUtils.convertToUtf8(name, "UTF-8")
                    decodedName = URLDecoder.decode(utf8Name, "UTF-8")
                    decodedName = EncodingUtils.convertEncoding(decodedName, encoding)
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return decodedName
    }

    /**
     * 下载请求入口，没有存储权限时先申请权限。
     * @param activity 上下文
     * @param request 下载参数
     */
    fun onDownloadStart(activity: Activity, request: DownloadParam) {
        // When permission is missing, handleDownload runs only if requestStoragePermission invokes
        // the lambda it is given.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            ShareMediaUtils.requestStoragePermission(activity) { handleDownload(request) }
        } else {
            handleDownload(request)
        }
    }

    /**
     * 修正文件名和MIME TYPE后开始下载。
     */
    fun handleDownload(request: DownloadParam) {
        // Name sources are tried in order: the decoded request name, then the name guessed from
        // the headers, then UrlUtils if stripping directories left nothing. For example "dir/.."
        // strips to an empty name and falls through to UrlUtils.
        var fileName = decodeName(request.fileName)
        if (fileName.isNullOrEmpty()) {
            fileName = guessFileName(request.url, request.contentDisposition, request.mimeType)
        }
        fileName = stripDirectories(fileName)
        if (fileName.isEmpty()) {
            fileName = UrlUtils.guessFileName(request.url, null, request.mimeType)
        }
        // Keeps the last 128 characters so the extension survives; a 200-character name loses its
        // first 72.
        if (fileName.length > 128) {
            fileName = fileName.substring(fileName.length - 128)
        }
        request.setFileName(fileName)
        // The extension is read after truncation, so it matches the name that is actually stored.
        val extName = FileOpener.getExtension(fileName)
        request.setMimeType(fixMimeType(request.mimeType, extName))
        launchDownload(request)
    }

    /**
     * Keeps only the last path segment of a file name.
     */
    private fun stripDirectories(name: String): String {
        // lastIndexOf gives -1 when there is no separator, so +1 keeps the whole string;
        // "x\\y/z.mp4" becomes "z.mp4".
        val base = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        // A bare "." or ".." would name a directory, so it is turned into an empty name for the
        // caller's fallback.
        return if (base == "." || base == "..") "" else base
    }

    /**
     * MIME TYPE修正
     *
     *
     * 有些以pdf/doc为扩展名的下载内容，其MIME TYPE是APPLICATION_OCTET_STREAM
     *
     * @param mimeType 原MIME TYPE
     * @param extName  url扩展名
     * @return 修正后的MIME TYPE
     */
    private fun fixMimeType(mimeType: String, extName: String): String {
        var mType = mimeType
        // Only the exact string application/octet-stream is corrected; any other MIME type is
        // returned unchanged.
        if ("application/octet-stream" == mType) {
            if ("pdf".equals(extName, ignoreCase = true)) {
                mType = "application/pdf"
            } else if ("doc".equals(extName, ignoreCase = true)) {
                mType = "application/msword"
            }
        }
        return mType
    }

    /**
     *猜测文件名
     */
    private fun guessFileName(
            url: String,
            contentDisposition: String?,
            mimeType: String
    ): String {
        var cd = contentDisposition
        // Handles MIME encoded-words such as "=?UTF-8?B?YWJj?=". Splitting on '?' and dropping
        // trailing empties leaves the Base64 text second to last. A decode failure falls through
        // to the plain parsing below.
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition!!.contains("?UTF-8?B?")) {
            val cType = contentDisposition.split("\\?".toRegex())
            val fileName1 = cType.dropLastWhile { it.isEmpty() }.toTypedArray()
            try {
                return String(Base64.decode(fileName1[fileName1.size - 2], Base64.DEFAULT), Charsets.UTF_8)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // The raw header, possibly null, decides the encoding; cd keeps the original header
        // whenever no encoding is detected.
        val encoding = EncodingUtils.detectEncoding(contentDisposition)
        if (encoding != null) {
            // On Meizu the header is first converted to UTF-8, and if that changed the text,
            // convertEncoding is applied to the original instead.
            if (RomUtils.instance.isMeizu()) {
                cd = EncodingUtils.convertToUtf8(contentDisposition, encoding)
                if (contentDisposition != cd) {
                    cd = EncodingUtils.convertEncoding(contentDisposition, encoding)
                }
            } else {
                cd = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    EncodingUtils.convertToUtf8(contentDisposition, encoding)
                } else {
                    EncodingUtils.convertEncoding(contentDisposition, encoding)
                }
            }
        }

        try {
            when {
                !TextUtils.isEmpty(cd) -> {
                    // Parsing works on the URL-decoded header. A malformed percent sequence throws
                    // here and is caught below, leading to the final fallback.
                    val sdecodedContentDisposition = URLDecoder.decode(cd, "UTF-8")
                    val index = sdecodedContentDisposition.indexOf("filename=")
                    when {
                        index != -1 && index + 9 < sdecodedContentDisposition.length -> {
                            // Skips the 9 characters of "filename=" plus an opening quote, and
                            // drops a closing quote at the end of the header. For 'attachment;
                            // filename="a.mp4"', index is 12, position 21 is a quote, and tmp
                            // becomes "a.mp4".
                            val startOffset = if (sdecodedContentDisposition[index + 9] == '"') 10 else 9
                            val endOffset = if (sdecodedContentDisposition[sdecodedContentDisposition.length - 1] == '"')
                                sdecodedContentDisposition.length - 1
                            else
                                sdecodedContentDisposition.length
                            val tmp = sdecodedContentDisposition.substring(index + startOffset,
                                    endOffset)
                            // If more ';'-separated parameters follow the name, the whole decoded
                            // header goes to UrlUtils instead. A single trailing ';' still counts
                            // as one part.
                            val nameArr = tmp.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            when {
                                nameArr.size > 1 -> {
                                    return UrlUtils.guessFileName(url, sdecodedContentDisposition, mimeType)
                                }
                                else -> {
                                    // tmp wins if it has an extension, or if the URL name also
                                    // lacks one. Otherwise the URL name is used. With neither,
                                    // control falls through to the query-parameter check.
                                    val fileName = FileUtils.getFileNameFromUrl(url)
                                    if (!TextUtils.isEmpty(tmp)) {
                                        if (tmp.indexOf('.') >= 0) {
                                            return tmp
                                        }
                                        if (!TextUtils.isEmpty(fileName) && fileName.indexOf('.') < 0) {
                                            return tmp
                                        }
                                    }
                                    if (!TextUtils.isEmpty(fileName)) {
                                        return fileName
                                    }
                                }
                            }
                        }
                    }
                }
            }
            val uri = Uri.parse(url)
            val filename = uri.getQueryParameter("filename")
            when {
                !TextUtils.isEmpty(filename) -> {
                    var nameTmp: String = URLDecoder.decode(filename, "UTF-8")
                    // Values starting with "/" are skipped. Otherwise the text after the first '/'
                    // is kept: "a/b/c.mp4" becomes "b/c.mp4", and handleDownload later strips the
                    // rest.
                    if (!nameTmp.startsWith("/")) {
                        val index = nameTmp.indexOf('/')
                        if (index >= 0) {
                            nameTmp = nameTmp.substring(index + 1)
                        }
                        return nameTmp
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Last resort, using the encoding-adjusted but not URL-decoded header.
        return UrlUtils.guessFileName(url, cd, mimeType)
    }

    private fun launchDownload(param: DownloadParam) {
        // Illegal characters are replaced before the task is started, so the stored name matches
        // the file on disk.
        if (FileUtils.containsIllegalChar(param.fileName)) {
            val replaceFileName = FileUtils.removeIllegalChars(param.fileName)
            param.setFileName(replaceFileName)
        }
        // The popup is shown right after the task is posted, so its active-task count may not yet
        // include this download.
        startTask(AppContextHolder.getAppContext(), param)
        showNotification(param)
        // 埋点
        if ("newsVideo" == param.caller) {
            AnalyticsFacade.logEventExtended(AppContextHolder.getCurrentActivity(),
                    "sdj_newsdetail", "click", "videodetail", "", "confirm")
        } else if ("playVideo" == param.caller) {
            // 播放页下载埋点
            AnalyticsFacade.logEventExtended(AppContextHolder.getCurrentActivity(),
                    "sdj_newsdetail_player", "click", "videoplayer", "", "confirm")
        } else {
            AnalyticsFacade.logEventExtended(AppContextHolder.getCurrentActivity(), "sdj_download", "start", "",
                    FileOpener.getExtension(param.fileName), param.url)
        }
    }

    /**
     * Shows the string resource as a toast and logs a failure event whose type is the param's MIME
     * type.
     */
    private fun showFailure(id: Int, type: String) {
        val context = AppContextHolder.getAppContext()
        ToastHelper.showMessageById(context, id)
        AnalyticsFacade.logEventData("sdj_download", "fail", type, null)
    }

    /*
   * 开始下载任务
   * */
    fun startTask(context: Context, dp: DownloadParam) {
        // Only the post happens on the calling thread; the checks and task creation run when
        // BusyManager executes the Runnable.
        BusyManager.post(Runnable { downloadSingle(context, dp) })
    }

    fun downloadSingle(context: Context, dp: DownloadParam) {
        prepareParams(context, listOf(dp))
        {
            // Starts the task immediately, whereas downloadAndCheck queues it through
            // createAndQueueDownload.
            DownloadTaskManager.createAndStartDownload(dp)
        }
    }

    fun downloadAndCheck(context: Context, dp: DownloadParam) {
        prepareParams(context, listOf(dp))
        {
            DownloadTaskManager.createAndQueueDownload(dp)
        }
    }

    fun downloadAll(context: Context, dps: List<DownloadParam>) {
        // prepareParams returns at the first failing param, so the counter equals the list size
        // only when every param passed. With three params where the second lacks space, prepared
        // is 1 and no group is created.
        var prepared = 0
        prepareParams(context, dps)
        {
            prepared++
        }
        if (prepared == dps.size) {
            DownloadTaskManager.createGroupDownload(dps)
        }
    }

    /**
     * 参数准备
     */
    fun prepareParams(context: Context, dps: List<DownloadParam>, doneTask: () -> Unit) {
        var totalBytes: Long
        for (param in dps) {
            // Storage state is checked only for params with an empty MIME type; a failure aborts
            // the rest of the list.
            if (TextUtils.isEmpty(param.mimeType)
                    && "mounted" != Environment.getExternalStorageState()) {
                showFailure(R.string.download_no_sdcard1, param.mimeType)
                return
            }
            if (TextUtils.isEmpty(param.parentFolder)) {
                // The default folder is written into the param itself, and later steps and the
                // task read it from there.
                param.setParentFolder(AppPreferences.getDefaultDownloadDir())
            }
            totalBytes = param.totalBytes.toLong()
            // Sizes up to 1 MiB, including unknown values of 0, are checked as 5 MiB of needed
            // space.
            if (totalBytes <= 1048576) {
                totalBytes = 5242880
            }
            if (!DiskSpaceChecker.getInstance(context)
                            .hasEnoughSpace(File(param.parentFolder), totalBytes.toLong(), 4)) {
                showFailure(R.string.download_check_space_toast, param.mimeType)
                AppLog.e("DownloadHelper", " download no enough space.")
                return
            }
            var requestURL: WebAddress
            try {
                // A URL that cannot be parsed ends the whole loop, so no later param reaches
                // doneTask.
                requestURL = WebAddress(param.url)
                requestURL.path = escapePath(requestURL.path)
            } catch (ex: Exception) {
                AppLog.e("DownloadHelper", "Exception trying to parse url:" + param.url)
                return
            }

            var url = requestURL.toString()
            // The escaped address is passed through Uri and stored back, so the cookie lookup and
            // the task both use the same URL.
            url = Uri.parse(url).toString()
            param.setUrl(url)
            var codeCookie: String
            try {
                // An explicit cookie is preferred; otherwise the WebView cookie store is read for
                // the URL. Any exception leaves the cookie empty, and no header is added.
                codeCookie = when {
                    TextUtils.isEmpty(param.cookie) -> {
                        CookieSyncManager.createInstance(context)
                        CookieManager.getInstance().getCookie(param.url)
                    }
                    else -> param.cookie
                }
            } catch (e: Exception) {
                codeCookie = ""
            }

            if (!TextUtils.isEmpty(codeCookie)) {
                param.addHeader("cookie", codeCookie)
            }

            if (!TextUtils.isEmpty(param.userAgent)) {
                param.addHeader("User-Agent", param.userAgent)
            }
            if (!TextUtils.isEmpty(param.referer)) {
                param.addHeader("Referer", param.referer)

            }

            // An m3u8 download gets a hidden folder under the parent, named "." plus a UUID with
            // its dashes removed (32 hex characters).
            if (FileTypeHelper.instance.isM3u8(param.fileName)) {
                param.setM3u8(true)
                param.setM3u8Folder(param.parentFolder + File.separator + "." + UUID.randomUUID().toString().replace("-", ""))
            }
            // Runs synchronously, once per param that passed every check above.
            doneTask()
        }
    }

    fun showNotification(dp: DownloadParam) {
        // Nothing is shown when there is no current activity.
        val activity = AppContextHolder.getCurrentActivity()
        activity?.let {

            val popup = ClickPopupMenu(it)
            val stringBuilder: String
            when {
                // When the active count has reached maxDownloadNum, a fault icon and the
                // unfinished-running text are shown; otherwise a download animation is shown.
                DownloadTaskManager.countActiveTasks() >= DownloadTaskManager.maxDownloadNum -> {
                    stringBuilder = AppContextHolder.getAppContext().getString(R.string.unfinished_running)
                    popup.setIconAndText(R.drawable.abc_download_fault, stringBuilder,
                            R.string.credit_click_to_get_more)
                }
                else -> {
                    stringBuilder = AppContextHolder.getAppContext().getString(R.string.downloading_text)
                    popup.setAnimationAndText(R.raw.download, stringBuilder,
                            R.string.credit_click_to_get_more)
                }
            }
            popup.setListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AnalyticsFacade.logEventExtended(AppContextHolder.getCurrentActivity(),
                            "sdj_download", "check_detail", "", "", dp.url)
                    // Opens the downloads page using the clicked view's context.
                    BrowserNavigator.INSTANCE.openDownloads(v!!.context)
                }
            })
            popup.showAtBottom()
        }

    }

    // Percent-encodes '[', ']' and '|' in the path
    fun escapePath(path: String): String {
        // Fast path that returns the path unchanged when none of the three characters occurs.
        when (path.any {
            it == '['
                    || it == ']'|| it == '|'
        }) {
            false -> return path
            true -> {}
        }
        var sb = StringBuilder("")
        for (c in path.toCharArray()) {
            when (c) {
                '[', ']', '|' -> {
                    sb.append('%')
                    // Writes lowercase hex of the character code: '[' becomes "%5b", ']' becomes
                    // "%5d" and '|' becomes "%7c".
                    sb.append(Integer.toHexString(c.toInt()))
                }

                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
