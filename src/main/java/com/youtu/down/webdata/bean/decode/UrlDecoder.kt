package com.youtu.down.webdata.bean.decode

import com.youtu.down.webdata.bean.site.SiteRuleChecker

/**
 * Pages whose media links must be decoded by a script: cloud-drive pages (the "cloud" script)
 * and pages that carry another link percent-encoded in their own URL (the "decode" script).
 */
object UrlDecoder {
    @JvmStatic
    fun needsDecode(url: String?): Boolean =
        url != null && url.contains("cloud") && SiteRuleChecker.scriptFile("cloud").exists()

    @JvmStatic
    fun hasDecodableUrl(url: String?): Boolean =
        url != null && (url.contains("http%3A", true) || url.contains("https%3A", true))
}
