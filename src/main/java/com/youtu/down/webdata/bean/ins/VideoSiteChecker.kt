package com.youtu.down.webdata.bean.ins

import android.net.Uri
import com.youtu.down.webdata.bean.instagram.InstagramPost
import org.json.JSONObject

/**
 * Reads what Instagram pages report through console messages: the post data the page loads
 * (window.__additionalDataLoaded) and the media links the injected script finds.
 */
object VideoSiteChecker {
    /** A feed payload carries this key; it does not take the place of a post already read. */
    @JvmField
    val insLastDataKey = "edge_web_feed_timeline"

    /** The post in a page-data message, or null when it holds none. */
    @JvmStatic
    fun parseInsData(message: String): InstagramPost? {
        val start = message.indexOf('{')
        val end = message.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            val json = JSONObject(message.substring(start, end + 1))
            val media = json.optJSONObject("graphql")?.optJSONObject("shortcode_media")
                ?: json.optJSONArray("items")?.optJSONObject(0)
                ?: return null
            InstagramPost().apply { node = parseNode(media) }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseNode(json: JSONObject): InstagramPost.Node {
        val node = InstagramPost.Node()
        node.display_url = json.optString("display_url")
        node.video_url = json.optString("video_url")
        node.is_video = json.optBoolean("is_video")
        node.video_duration = json.optDouble("video_duration", 0.0)
        val edges = json.optJSONObject("edge_sidecar_to_children")?.optJSONArray("edges")
        if (edges != null) {
            for (i in 0 until edges.length()) {
                edges.optJSONObject(i)?.optJSONObject("node")?.let { node.children.add(parseNode(it)) }
            }
        }
        return node
    }

    /** The single media link in an "ins&%&download" message, or "" for any other message. */
    @JvmStatic
    fun extractInsUrl(message: String): String {
        if (!message.startsWith("ins&%&download") || message.startsWith("ins&%&downloadurls")) return ""
        return message.substring("ins&%&download".length)
    }

    @JvmStatic
    fun shouldInjectInsScript(url: String?): Boolean {
        val host = Uri.parse(url ?: return false).host ?: return false
        return host == "instagram.com" || host.endsWith(".instagram.com")
    }
}
