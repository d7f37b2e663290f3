/*
 * Intercepts a video download started from a page on one of two specific hosts, reads a cache
 * object from the page through JavaScript, and swaps the requested URL for the highest-bitrate MP4
 * entry in the same list. handleVideoDownload filters the request and starts the asynchronous
 * script call. Its callback passes the result to parseVideoInfo, which uses cleanText to build a
 * file name, and then hands a DownloadParam to DownloadHelper.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.net.Uri
import com.syrenor.util.FileUtils
import android.util.Patterns
import com.syrenor.process.UrlUtils
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import java.util.regex.Pattern
import org.json.JSONObject

class VideoDetector {
    companion object

    /**
     * Holds the chosen variant: its bitrate for comparison, its URL and a file name built from the
     * entry's text.
     */
    private class VideoInfo(val bitrate: Int, val url: String, val fileName: String)

    fun handleVideoDownload(webView: CustomWebView?, webUrl: String, downloadUrl: String, userAgent:String, contentDisposition:String, mimetype:String, title:String, contentLength: Long): Boolean {
        webView?:return false
        /**
         * Continues only when the page host or the download host equals the host listed for it;
         * anything else is left to the caller's default handling.
         */
        if ("mobile.twitter.com" != UrlUtils.getHost(webUrl) && "video.twimg.com" != UrlUtils.getHost(downloadUrl))
            return false
        try {
            // A path that already ends in .mp4 is not intercepted; a URL that fails to parse is
            // ignored and interception continues.
            if (Uri.parse(downloadUrl).path?.endsWith(".mp4") == true)
                return false
        }catch (e:Exception){
        }
        /**
         * The script result arrives later on this callback, so the method returns true at once and
         * the download starts only when onReceiveValue runs.
         */
        webView.evaluateJavascript("window.__localVideosUrlCache__", object : com.tx.webkit.ValueCallback<String>{
            override fun onReceiveValue(value: String?) {
                var info = parseVideoInfo(downloadUrl, value)
                // When parsing yields nothing, the original download URL is kept and the file name
                // is left empty.
                val param = DownloadParam().setSource("detect").setSrcUrl(webUrl).setUrl(info?.url ?: downloadUrl)
                        .setSrcUrlTitle(title).setUserAgent(userAgent).setContentDisposition("").setMimeType(mimetype).setReferer(webUrl)
                        .setFileName(info?.fileName ?: "").setTotalBytes(contentLength).setTrace(true).setCaller("webpage")
                (webView.context as? Activity)?.let {
                    // Reached only when the WebView's context is an Activity; otherwise the elvis
                    // branch calls handleDownload without one.
                    DownloadHelper.onDownloadStart(it, param)
                } ?: DownloadHelper.handleDownload(param)
            }
        })
        return true
    }

    // Finds the array that contains the url and picks its highest-bitrate mp4 entry
    private fun parseVideoInfo(url: String, json: String?):VideoInfo? {
        // The string is the script value serialized as JSON; input that isn't an object of arrays
        // throws and ends in null.
        json?:return null
        try {
            val jobj = JSONObject(json)
            for (k in jobj.keys()) {
                var videos = jobj.getJSONArray(k)
                var found = (0 until videos.length()).any {
                    videos.getJSONObject(it).optString("url") == url
                }
                // Only the first key whose array lists the download URL is examined, and its
                // result is returned even when null, without trying later keys.
                if (found) {
                    var mp4s:VideoInfo?=null
                    for (i in 0 until videos.length()) {
                        var item = videos.getJSONObject(i)
                        if (item.optString("content_type") == "video/mp4") {
                            var videoUrl = item.optString("url")
                            var bitrate = item.optInt("bitrate")
                            var fullText = cleanText(item.optString("full_text"))
                            // Text longer than 40 characters is cut to its first 40 before .mp4 is
                            // appended.
                            if (fullText.length > 40)
                                fullText = fullText.substring(0, 40)
                            // The strict comparison keeps the first of equal bitrates and never
                            // picks an entry whose bitrate is 0 or missing; for bitrates 320000,
                            // 832000 and 2176000 the last one wins.
                            if ((mp4s?.bitrate ?: 0) < bitrate && !videoUrl.isNullOrEmpty()) {
                                mp4s = VideoInfo(bitrate, videoUrl, "$fullText.mp4")
                            }
                        }
                    }
                    return mp4s
                }
            }
        }catch (e:Throwable){
        }
        return null
    }

    /**
     * Strips web URLs, then the listed named HTML entities such as &amp;, then the characters
     * FileUtils treats as illegal, then newlines, so the text can serve as a file name.
     */
    private fun cleanText(text: String): String {
        val _spec = Pattern.compile("&{1}(amp;|lt;|gt;|apos;|quot;|nbsp;|copy;|reg;|ensp;){1}")
        var text = Patterns.WEB_URL.matcher(text).replaceAll("")
        text = _spec.matcher(text).replaceAll("")
        text = FileUtils.removeIllegalChars(text)
        text = text.replace("\n", "")
        return text
    }
}
