package com.calmeto.main.search.view;

/**
 * Told when the user picks a keyword on the search page (hot key, history, guess); from names
 * where it was picked.
 */
public interface HotSearchListener {
    void onKeywordSearch(String query, String from);
}
