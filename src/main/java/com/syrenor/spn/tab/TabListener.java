package com.syrenor.spn.tab;

/**
 * 标签监听回调
 */
public interface TabListener {
    /**
     * Callbacks for the tab lifecycle; NoOpTabListener supplies empty defaults for all of them.
     */
    void onStart();

    void onStop();

    void onTabSwitched(WebViewTab2 tab, TabNode node, boolean newSearch);

    void onTabOpened(WebViewTab2 tab);

    void onTabClosed(WebViewTab2 tab);

    void onTabShown(WebViewTab2 tab);

    void onTabHidden(WebViewTab2 tab);

    void onTabReset(WebViewTab2 tab);

    void onTabRemoved(WebViewTab2 tab);
}
