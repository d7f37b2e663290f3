/*
 * Turns two command prefixes that the tab's page sends as console messages into a video download
 * or a share popup. For a download, handleConsoleMessage asks the WebView for
 * window.__localVideosUrlCache__. parseVideoSources then picks one mp4 entry from the returned
 * JSON array, and downloadVideo builds a DownloadParam and hands it to DownloadHelper. Every
 * analytics call casts context to Activity, so context must be an Activity.
 */
package com.syrenor.spn.tab.webvideo

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.syrenor.util.FileUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.share.SharePopup
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.ui.ToastHelper
import com.tx.webkit.MimeUtils
import com.tx.webkit.ValueCallback
import free.speedvpn.video.downloader.R
import org.json.JSONArray

/**
 * WebVideoBridge — 处理视频播放页的JS桥接。
 *
 * 拦截 `$app_cmd_web_video_download` 和 `$app_cmd_web_video_share_wx` 命令。
 */
class WebVideoBridge(
    val tab: BrowserTab,
    val context: Context
) : TabRequestHandler {

    /**
     * Holds the chosen entry; height is the number parsed from its quality label and decides which
     * candidate wins.
     */
    private class VideoSource(val url: String, val height: Int, val mimeType: String)

    /**
     * Only url is read. The method returns true only when url starts with one of the two prefixes
     * and that branch does not throw.
     */
    override fun handleConsoleMessage(arg1: Int, url: String?, arg2: Int, title: String?): Boolean {
        if (!url.isNullOrEmpty() && url.startsWith("\$app_cmd_web_video_download")) {
            // The script result arrives later in onReceiveValue, so true is returned before any
            // download or toast happens. If webView is null, nothing runs but true is still
            // returned.
            tab.webView?.evaluateJavascript(
                "window.__localVideosUrlCache__",
                object : ValueCallback<String> {
                    override fun onReceiveValue(result: String?) {
                        // A null result, unparsable JSON or no qualifying entry gives null, which
                        // leads to the not-supported toast and a downloadfalse event.
                        val source = parseVideoSources(result)
                        if (source != null) {
                            downloadVideo(source)
                        } else {
                            ToastHelper.showMessage(context, "The current video does not support downloading")
                            AnalyticsFacade.logEventExtended(context as Activity,
                                "sdj_web_video",
                                "click",
                                "videoplayer",
                                "downloadfalse",
                                Uri.parse(tab.url).host)
                        }
                    }
                }
            )
            return true
        } else if (!url.isNullOrEmpty() && url.startsWith("\$app_cmd_web_video_share_wx")) {
            // Any exception while decoding the icon, building the config or showing the popup
            // falls through to return false.
            try {
                val opts = BitmapFactory.Options()
                opts.inTargetDensity = 480
                opts.inScaled = false
                val icon = BitmapFactory.decodeResource(context.resources, R.drawable.share_icon_youtube, opts)
                val desc = context.resources.getString(R.string.share_web_description)
                val shareItem = ShareConfig.with(context)
                    .setTitle(tab.displayTitle)
                    .setBitmap(icon)
                    .setDescription(desc)
                    .setCache(false)
                    .setType(1005)
                    .setUrl(tab.url)
                    .build()
                SharePopup(context, shareItem).show()
                AnalyticsFacade.logEventExtended(context as Activity,
                    "sdj_web_video",
                    "click",
                    "videoplayer",
                    "share",
                    "youtube")
                return true
            } catch (_: Exception) {
            }
        }
        return false
    }

    /**
     * 解析视频源 JSON 数组：只取 url 和 audioQuality 都不为空的 mp4，
     * 选不超过 1080p 的最高清晰度，遇到 itag 22 直接返回。
     */
    private fun parseVideoSources(json: String?): VideoSource? {
        if (json == null) return null
        // Tracks the tallest accepted entry so far; its height is the floor a later entry must
        // exceed.
        var bestSource: VideoSource? = null
        try {
            val sources = JSONArray(json)
            for (i in 0 until sources.length()) {
                val source = sources.getJSONObject(i)
                val mimeType = source.optString("mimeType")
                if (!mimeType.contains("video/mp4")) continue

                val height = try {
                    val qualityLabel = source.optString("qualityLabel")
                    qualityLabel.replace("p", "").toInt()
                } catch (e: Exception) {
                    0
                }
                // With 480 already chosen, a 360 or another 480 entry is skipped and a 720 entry
                // goes on; anything over 1080 is dropped.
                if (height > 1080 || height <= (bestSource?.height ?: 0)) continue

                val videoUrl = source.optString("url")
                val audioQuality = source.optString("audioQuality")
                val itag = source.optInt("itag")
                // Entries lacking url or audioQuality never replace the current best. An accepted
                // itag 22 ends the scan, so later taller entries are not considered.
                if (videoUrl.isNotEmpty() && audioQuality.isNotEmpty()) {
                    bestSource = VideoSource(videoUrl, height, "video/mp4")
                    if (itag == 22) break
                }
            }
        } catch (e: Throwable) {
        }
        // A JSON error stops the loop but still returns whatever was chosen before it.
        return bestSource
    }

    private fun downloadVideo(bestSource: VideoSource) {
        val fileExtension: String =
            MimeUtils.guessExtensionFromMimeType(bestSource.mimeType) ?: "mp4"
        // The base name is the title with illegal characters removed. If that is null or empty,
        // the URL cleaned the same way is used, then the fixed fallback.
        var baseName: String? = FileUtils.removeIllegalChars(tab.displayTitle)
        if (baseName.isNullOrEmpty()) {
            baseName = FileUtils.removeIllegalChars(tab.url) ?: "youtube_video"
        }

        val downloadParam = DownloadParam()
            .setSrcUrl(tab.url)
            .setUrl(bestSource.url)
            .setMimeType(bestSource.mimeType)
            .setFileName("$baseName.$fileExtension")
            .setReferer(TabController.currentTabKey)
            .setTrace(true)
            .setCaller("webpage")

        // Only the WebView's own context decides the path; the constructor's context is used just
        // for analytics.
        val ctx = tab.webView?.context
        // Without an Activity behind the WebView, the download starts directly instead of going
        // through onDownloadStart.
        val activity = ctx as? Activity
        if (activity != null) {
            DownloadHelper.onDownloadStart(activity, downloadParam)
        } else {
            DownloadHelper.handleDownload(downloadParam)
        }
        // Logged after either download path, with the page host as the label.
        AnalyticsFacade.logEventExtended(context as Activity,
            "sdj_web_video",
            "click",
            "videoplayer",
            "download",
            Uri.parse(tab.url).host)
    }
}
