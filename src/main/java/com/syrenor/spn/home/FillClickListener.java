/*
 * Passes a web suggestion row's text to the list's callback when the row's arrow is tapped,
 * without opening anything. The text is the suggestion's URL, or its title when the URL is empty.
 * Nothing happens if the holder has no bound suggestion or no callback is set.
 */
package com.syrenor.spn.home;

import android.view.View;

import com.syrenor.spn.suggest.SearchSuggestion;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final  class FillClickListener implements View.OnClickListener {
    FillClickListener(SearchSuggestList.WebSuggestHolder suggestion, SuggestAdapter adapter) {
        this.holder = suggestion;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View it) {
        // The suggestion is read at tap time, so a recycled holder hands over whatever it was last
        // bound to.
        SearchSuggestion suggestion = this.holder.getSuggestion();
        if (suggestion != null) {
            SearchSuggestList searchSuggestList = this.adapter.list;
            boolean urlEmpty = false;
            Function1<String, Unit> callback = searchSuggestList.getCallback();
            if (callback != null) {
                CharSequence url = suggestion.getUrl();
                // The typed-word row built by SearchSuggestList has an empty URL, so its arrow
                // yields the title.
                if (url.length() == 0) {
                    urlEmpty = true;
                }
                callback.invoke(urlEmpty ? suggestion.getTitle() : suggestion.getUrl());
            }
        }
    }

    final SearchSuggestList.WebSuggestHolder holder;
    final SuggestAdapter adapter;

}
