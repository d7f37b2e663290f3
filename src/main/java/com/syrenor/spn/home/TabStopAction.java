package com.syrenor.spn.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.BrowserTab;

/**
 * Run on a forward swipe. It moves the current tab forward through TabController.
 */
final class TabStopAction extends Lambda implements Function0 {
    public static final TabStopAction INSTANCE = new TabStopAction();

    @Override
    public Object invoke() {
        this.stopTab();
        return Unit.INSTANCE;
    }

    public final void stopTab() {
        BrowserTab tab = TabController.INSTANCE.getCurrentTab();
        if (tab != null) {
            tab.goForward();
        }
    }

    TabStopAction() {
        super(0);
    }
}
