package com.syrenor.spn.tab;

/**
 * Base for listeners that care about only a few events: every callback is empty apart from the
 * checks on its parameters, so subclasses override just what they need.
 */
public class NoOpTabListener implements TabListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onTabSwitched(WebViewTab2 tab, TabNode curNode, boolean newSearch) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(curNode, "curNode");
    }

    @Override
    public void onTabOpened(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabClosed(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabShown(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabHidden(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabReset(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabRemoved(WebViewTab2 tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }
}
