/*
 * Requests search suggestions asynchronously from a public autocomplete endpoint chosen by the
 * engine setting, or from the app server, and passes the raw reply to the caller's callback.
 */
package com.calmeto.main.search.suggest;

import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.locationbar.SearchEngineHelper;
import com.common.unit.net.DefaultRequestCallback;
import com.calmeto.main.request.ServerApi;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SuggestFetcher {
    private static volatile SuggestFetcher instance;
    /**
     * Static and shared by all callers; it is set to true only while getInstance first builds the
     * instance and the saved engine is Google, and nothing here resets it.
     */
    public static boolean useGoogle = false;

    public static SuggestFetcher getInstance(){
        if (instance == null){
            synchronized (SuggestFetcher.class){
                if (instance == null){
                    instance = new SuggestFetcher();
                }
                if (AppPreferences.INSTANCE.getSearchEngineType() == SearchEngineHelper.SearchEngine.Google.INSTANCE) {
                    useGoogle = true;
                }
            }
        }
        return instance;
    }

    /**
     * fetchFromServer is not part of this choice; callers use it directly.
     */
    public void fetchSuggestions(String keyword, DefaultRequestCallback callback){
        if (useGoogle){
            fetchFromGoogle(keyword,callback);
        } else {
            fetchFromDuckDuckGo(keyword,callback);
        }
    }


    public void fetchFromGoogle(String keyword, DefaultRequestCallback callback){
        // The keyword is appended to the query as given; each call builds its own client and
        // enqueues the request, so the callback runs on OkHttp's background thread, not the UI
        // thread.
        String url = "https://www.google.com/complete/search?client=chrome&q=" + keyword;
        Request request = new Request.Builder().get().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public void fetchFromDuckDuckGo(String keyword, DefaultRequestCallback callback){
        String url = "https://duckduckgo.com/ac/?q=" + keyword + "&kl=wt-wt";
        Request request = new Request.Builder().get().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }


    public void fetchFromServer(String keyword, DefaultRequestCallback callback) {
        ServerApi.searchSuggest(keyword,callback);
    }

}
