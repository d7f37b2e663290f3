/*
 * Persists recent search keywords as a JSON array string in shared preferences, most recent first
 * and capped at 100. The singleton loads the stored list once when it is created; addHistory and
 * clearHistory change the in-memory list and then rewrite the whole stored string.
 */
package com.calmeto.main.search.suggest;

import android.text.TextUtils;

import com.syrenor.spn.event.AppPreferences;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import us.zaltemex.common.cache.SharedPrefs;

public class SearchHistory {
    private static volatile SearchHistory instance;
    private List<String> history;
    private final String historyFileName = "search_history_file";
    private final String historyKey = "key_search_history_str";

    private SearchHistory(){
        history = new ArrayList<>();
        init();
    }

    public static SearchHistory getInstance(){
        if (instance == null){
            synchronized (SearchHistory.class){
                if (instance == null){
                    instance = new SearchHistory();
                }
            }
        }
        return instance;
    }

    /**
     * Malformed stored JSON is logged and leaves the history empty; empty strings inside the array
     * are dropped.
     */
    private void init(){
        String historyStr = (String) SharedPrefs.getPref(DvbApplication.getInstance().getApplicationContext(),historyFileName,historyKey,"");
        if (!TextUtils.isEmpty(historyStr)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(historyStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<String> searchItems = new ArrayList<>();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String temp = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(temp)) {
                        searchItems.add(temp);
                    }
                }
            }
            if (!searchItems.isEmpty()) {
                history.addAll(searchItems);
            }
        }

    }

    private void saveHistory(){

        String content;
        // An empty history is stored as "", which init treats as nothing saved.
        if (!history.isEmpty()){
            content = new Gson().toJson(history);
        } else {
            content = "";
        }

        SharedPrefs.savePref(DvbApplication.getInstance().getApplicationContext(),historyFileName,historyKey,content);
    }

    /**
     * Hands out the live list, so edits made through it reach preferences only on the next add or
     * clear.
     */
    public List<String> getHistory(){
        return history;
    }

    public void addHistory(String keyword){
        // In private mode nothing is recorded or saved.
        if (AppPreferences.INSTANCE.isPrivateMode()) return;


        // A repeated keyword moves to the front instead of being duplicated; a new keyword at 100
        // entries drops the last, oldest one, so 100 entries plus "cat" removes index 99 and the
        // size stays 100.
        if (history.contains(keyword)) {
            history.remove(keyword);
        } else if (history.size() >= 100) {
            history.remove(history.size() - 1);
        }
        history.add(0, keyword);
        saveHistory();
    }

    public void clearHistory(){
        history.clear();
        saveHistory();
    }

}
