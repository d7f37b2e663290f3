/*
 * Implements every TabListener callback as doing nothing, so a subclass can override only the
 * events it needs. The only work done here is Kotlin's null checks, which throw when a tab or node
 * argument is null.
 */
package com.syrenor.spn.tab;

public class NoOpTabListener implements TabListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onTabSwitched(BrowserTab tab, TabNode curNode, boolean newSearch) {
        // checkNotNullParameter throws with the given parameter name as the message when the
        // argument is null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(curNode, "curNode");
    }

    @Override
    public void onTabOpened(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabClosed(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabShown(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabHidden(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabReset(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabRemoved(BrowserTab tab) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
    }
}
