/*
 * Handles a tap on a whole web suggestion row. The list's filter is first offered the row's URL,
 * or its title when the URL is empty, and a true answer consumes the tap. Otherwise a non-default
 * suggestion with a URL opens that URL in a tab. Anything else runs a search for the title through
 * TabController and reports the click to analytics with the current search word and the engine
 * name.
 */
package com.syrenor.spn.home;

import android.view.View;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.suggest.SearchSuggestion;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.search.suggest.SuggestFetcher;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

  final  class ItemClickListener implements View.OnClickListener {
    ItemClickListener(SearchSuggestList.WebSuggestHolder holder, SuggestAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View it) {
        SearchSuggestion suggestion = this.holder.getSuggestion();
        if (suggestion != null) {
            SearchSuggestList searchSuggestList = this.adapter.list;
            Function1<String,Boolean> callback = searchSuggestList.getFilter();
            // A null filter counts as not consuming the tap.
            if (callback == null ? true : !callback.invoke(suggestion.getUrl().length() == 0 ? suggestion.getTitle() : suggestion.getUrl()).booleanValue()) {
                String host = suggestion.getUrl();
                // The typed-word row has type DEFAULT and an empty URL, so it takes the search
                // branch.
                if (!Intrinsics.areEqual(suggestion.getType(), SearchSuggestion.SuggestType.DefaultType.DEFAULT)&& host.length() > 0) {

                    TabController.INSTANCE.openUrl(host,suggestion.getTitle(),TabNode.SourceType.AddressSearchSource.instance);
                } else {
                    TabController.INSTANCE.searchWords(suggestion.getTitle(),"address","suggest");
                    ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                    segment.setAction("address");
                    segment.setArrt(SearchSuggestList.getSearchWord(this.adapter.list));
                    // The engine label follows SuggestFetcher.useGoogle at click time, not at the
                    // time the suggestions were fetched.
                    segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
                    segment.setTitle(suggestion.getTitle());
                    AnalyticsFacade.registerListener("sd_browser_sug_click", segment);
                }
            }
        }
    }

    final SearchSuggestList.WebSuggestHolder holder;
    final SuggestAdapter adapter;

}
