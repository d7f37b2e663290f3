/*
 * Keeps process-wide search keyword data in one eager singleton: hot-keyword replies keyed by
 * category, the interested-keyword list and the adult-word list. loadSuggestKeys starts one server
 * request for interested keywords and three SearchKeywordHelper loads. The helper's callbacks
 * write hotkeyCache and adultResults directly, while parseSuggestKeys rebuilds interestedKeys.
 * Each successful refresh sends a local broadcast so views can reread these fields.
 */
package com.calmeto.main.search.suggest;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.unit.net.DefaultRequestCallback;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.search.bean.BaseSuggestKeyBean;
import com.calmeto.main.search.bean.HotkeyListBean;
import com.calmeto.main.search.bean.SuggestKeyBean;
import com.calmeto.main.search.bean.SuggestKeyData;
import com.calmeto.main.search.ui.SearchKeywordHelper;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.zaltemex.common.cache.DebugLog;

public class SearchDataCache {

    /**
     * Keyed by the category keyword passed to loadKeywords; a value can be null when a reply
     * parsed to nothing.
     */
    public HashMap<String, HotkeyListBean> hotkeyCache = new HashMap<>();

    private static final SearchDataCache INSTANCE = new SearchDataCache();

    public List<SuggestKeyBean> interestedKeys;

    // 成人词
    public List<SuggestKeyBean> adultResults;

    private SearchDataCache() {
    }

    public static SearchDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for an empty keyword or a category not yet loaded; a null map is recreated
     * first so later puts succeed.
     */
    public HotkeyListBean getHotkeyList(String keyword) {
        if (hotkeyCache == null) {
            hotkeyCache = new HashMap<>();
            return null;
        }
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        return hotkeyCache.get(keyword);
    }

    public List<String> getInterestedTitles() {
        return toTitles(interestedKeys);
    }

    /**
     * Fire-and-forget: results arrive only through the cache fields and broadcasts, and request
     * errors are ignored.
     */
    public void loadSuggestKeys(){
        ServerApi.fetchKeyList("dl_hotkey_interested_gp", new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                Log.d("mtest","dl_hotkey_interested_gp response: " + response);
                parseSuggestKeys(response);
            }

            @Override
            public void onError(int code, String msg) {

            }
        });



        // 同时去请求下 成人 电影 音乐  词
        SearchKeywordHelper searchKeywordHelper = new SearchKeywordHelper();
        // No fragment is attached here, so the attachment check must be off or every reply would
        // be dropped; each category lands in hotkeyCache under its own keyword.
        searchKeywordHelper.setCheckAttached(false);
        searchKeywordHelper.loadKeywords("adultcatetag", null, false);
        searchKeywordHelper.loadKeywords("moviecatetag", null, false);
        searchKeywordHelper.loadKeywords("musiccatetag", null, false);
    }


    private void parseSuggestKeys(String response) {
        try {
            BaseSuggestKeyBean baseSuggestKeyBean = new Gson().fromJson(response, BaseSuggestKeyBean.class);
            if (baseSuggestKeyBean == null) {
                return;
            }
            // Only code 0 replaces the list, and it is emptied before the data checks, so a
            // successful reply with no usable entries leaves it empty rather than stale.
            if (baseSuggestKeyBean.getCode() == 0) {

                if ( interestedKeys != null ) {
                    interestedKeys.clear();
                } else {
                    interestedKeys = new ArrayList<>();
                }

                SuggestKeyData suggestKeyData = baseSuggestKeyBean.getData();

                if (suggestKeyData == null) {
                    return;
                }

                if (suggestKeyData.dl_hotkey_interested_gp == null) {
                    return;
                }

                if (suggestKeyData.dl_hotkey_interested_gp.list == null) {
                    return;
                }

                if (suggestKeyData.dl_hotkey_interested_gp.list.size() <= 0) {
                    return;
                }

                // Null entries and empty titles are skipped; for example, entries {"a"}, null and
                // {""} yield one key, "a".
                for (int i = 0; i < suggestKeyData.dl_hotkey_interested_gp.list.size(); i++) {
                    if (suggestKeyData.dl_hotkey_interested_gp.list.get(i) != null) {
                        if (!TextUtils.isEmpty(suggestKeyData.dl_hotkey_interested_gp.list.get(i).title)) {
                            SuggestKeyBean keyBean = new SuggestKeyBean();
                            keyBean.setTitle(suggestKeyData.dl_hotkey_interested_gp.list.get(i).title);
                            interestedKeys.add(keyBean);
                        }
                    }
                }
                // Listeners are told only when at least one key survived.
                if ( interestedKeys != null && interestedKeys.size() > 0 ) {
                    // 本地广播更新
                    Intent intent = new Intent();
                    intent.setAction("action_handle_refresh_interested_key");
                    LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
                }
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged and leaves the previous list untouched, because clearing
            // happens only after a successful parse.
            e.printStackTrace();
            DebugLog.debug("dev-search","e = " + e);
        }
    }


    private List<String> toTitles(List<SuggestKeyBean> list) {

        // Returns a fresh list: empty for a null or empty input, otherwise one title per bean.
        if (list != null && list.size() > 0) {
            List<String> results = new ArrayList<>();
            for (SuggestKeyBean keyBean : list) {
                results.add(keyBean.getTitle());
            }
            return results;
        }

        return new ArrayList<>();
    }


}
