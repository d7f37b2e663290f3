package com.youtu.down.webdata.bean.site

import android.net.Uri
import com.common.unit.FileUtil
import us.zaltemex.common.a.BaseApplication
import java.io.File

/**
 * Which pages get a sniffer script: WebJsInjector keeps each site's script in the web_js folder,
 * named after its site key, the host's main label ("m.facebook.com" -> "facebook").
 */
object SiteRuleChecker {
    @JvmStatic
    fun siteKey(url: String?): String? {
        val host = Uri.parse(url ?: return null).host ?: return null
        val labels = host.split('.')
        return if (labels.size >= 2) labels[labels.size - 2] else host
    }

    @JvmStatic
    fun scriptFile(key: String): File = File(FileUtil.getFolder(BaseApplication.getContext(), "web_js"), "$key.js")

    @JvmStatic
    fun isSupportedSite(url: String?): Boolean = siteKey(url)?.let { scriptFile(it).exists() } == true

    /** A blank page (about:) carries no ads. */
    @JvmStatic
    fun needsReload(url: String?): Boolean = url?.startsWith("about:") == true
}
