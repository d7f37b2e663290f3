/*
 * Opens a video suggestion's link in a tab when it is tapped: its target, or its site when the
 * target is null or empty. Two reports go with it. First a search-page click goes through
 * BrowserEventReporter. After the load, an analytics event carries the search word, the engine
 * name, a fixed marker and the opened URL.
 */
package com.syrenor.spn.home;

import android.text.TextUtils;
import android.view.View;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.browser.BrowserEventReporter;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.search.bean.SugSearchBean;
import com.calmeto.main.search.suggest.SuggestFetcher;

final  class VideoClickListener implements View.OnClickListener {
    VideoClickListener(SugSearchBean.ListBean.ResBean bean, String s) {
        this.bean = bean;
        this.words = s;
    }

    @Override
    public final void onClick(View it) {
        String url = TextUtils.isEmpty(bean.getTarget()) ? bean.getSite() : bean.getTarget();

        BrowserEventReporter.INSTANCE.reportSearchPageClick("address", words, "suggest_box");
        // mask 4: the second boolean takes its default value
        TabController.INSTANCE.loadUrlInTab(url, false, false, TabNode.SourceType.OneboxSource.instance);
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction("address");
        segment.setArrt(words);
        // The engine label comes from SuggestFetcher.useGoogle at click time.
        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
        segment.setExt2("1");
        // Records the resolved URL, so a card without a target reports its site.
        segment.setUrl(url);
        AnalyticsFacade.registerListener("sd_browser_sugbox_click", segment);
    }

    final SugSearchBean.ListBean.ResBean bean;
    final String words;

}
