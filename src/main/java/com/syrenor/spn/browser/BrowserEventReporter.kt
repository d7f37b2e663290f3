package com.syrenor.spn.browser

import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder

/**
 * The browser's analytics events, each sent through AnalyticsFacade as an event id with an
 * action, an attribute and an optional extra.
 */
object BrowserEventReporter {

    private fun report(eventId: String, action: String, attr: String?, ext: String? = null) {
        AnalyticsFacade.logEventFull(AppContextHolder.getContext(), eventId, action, attr, ext)
    }

    fun reportSearchClick(source: String) = report("sdj_search", "click", source)

    fun reportSearchPageShow(source: String) = report("sdj_search_page", "show", source)

    fun reportSearchPageClick(source: String?, words: String?, ext: String?) =
        AnalyticsFacade.logEventExtended(AppContextHolder.getContext(), "sdj_search_page", "click", source, ext, words)

    fun reportAllLanguageManual(language: String?) = report("sdj_language", "click", "manual", language)

    fun reportAllShow(lastIndex: String, engine: String) = report("sdj_browser", "show", "all", "$lastIndex|$engine")

    fun reportBottomClick(button: String) = report("sdj_browser_bottom", "click", button)

    fun reportTabSwitcherShow() = report("sdj_multipage", "show", "switcher")

    fun reportMultiPageClear() = report("sdj_multipage", "click", "clear")

    fun reportPrivateModeOn(source: String) = report("sdj_private_mode", "on", source)

    fun reportPrivateModeOff() = report("sdj_private_mode", "off", null)

    fun reportPrivateModeBurn() = report("sdj_private_mode", "burn", null)

    fun reportVpnListShow() = report("sdj_vpn_list", "show", null)

    fun reportVpnListClick(button: String) = report("sdj_vpn_list", "click", button)

    fun reportWebAllShow(name: String?, title: String, url: String, host: String?) =
        AnalyticsFacade.logEventExtended(AppContextHolder.getContext(), "sdj_web", "show", name, host, "$title|$url")
}
