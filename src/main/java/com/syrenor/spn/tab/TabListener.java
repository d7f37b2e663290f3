/*
 * Callbacks for tab lifecycle events; onTabSwitched also passes the current history node and a
 * new-search flag.
 */
package com.syrenor.spn.tab;

/**
 * 标签监听回调
 */
public interface TabListener {
    void onStart();

    void onStop();

    void onTabSwitched(BrowserTab tab, TabNode node, boolean newSearch);

    void onTabOpened(BrowserTab tab);

    void onTabClosed(BrowserTab tab);

    void onTabShown(BrowserTab tab);

    void onTabHidden(BrowserTab tab);

    void onTabReset(BrowserTab tab);

    void onTabRemoved(BrowserTab tab);
}
