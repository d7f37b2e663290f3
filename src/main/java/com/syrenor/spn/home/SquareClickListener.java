/*
 * Opens a square suggestion card's link in a tab when the card is tapped: its target, or its site
 * when the target is null or empty. The click is reported with the search word before the page
 * loads.
 */
package com.syrenor.spn.home;

import android.text.TextUtils;
import android.view.View;

import com.syrenor.spn.browser.BrowserEventReporter;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.calmeto.main.search.bean.SugSearchBean;

final  class SquareClickListener implements View.OnClickListener {
    SquareClickListener(SugSearchBean.ListBean.ResBean bean, String s) {
        this.bean = bean;
        this.words = s;
    }

    @Override
    public final void onClick(View it) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the site.
        String url = TextUtils.isEmpty(bean.getTarget()) ? bean.getSite() : bean.getTarget();

        BrowserEventReporter.INSTANCE.reportSearchPageClick("address", words, "suggest_box");
        // mask 4: the second boolean takes its default value
        TabController.INSTANCE.loadUrlInTab(url, false, false, TabNode.SourceType.OneboxSource.instance);
    }

    final SugSearchBean.ListBean.ResBean bean;
    final String words;

}
