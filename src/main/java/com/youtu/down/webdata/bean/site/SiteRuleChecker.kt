package com.youtu.down.webdata.bean.site

import android.net.Uri
import com.calmeto.main.home.AppDirectories
import com.syrenor.process.UrlUtils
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
    fun scriptFile(key: String): File = File(AppDirectories.webJsDir, "$key.js")

    @JvmStatic
    fun isSupportedSite(url: String?): Boolean = siteKey(url)?.let { scriptFile(it).exists() } == true

    /** The app's own pages (about:, error pages) carry no ads. */
    @JvmStatic
    fun needsReload(url: String?): Boolean = UrlUtils.isInternalUrl(url)
}
