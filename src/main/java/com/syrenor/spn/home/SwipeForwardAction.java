/*
 * A singleton Function0 whose invoke moves the current tab forward and returns Unit. When
 * TabController has no current tab, it does nothing.
 */
package com.syrenor.spn.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.BrowserTab;

/**
 * Run on a forward swipe. It moves the current tab forward through TabController.
 */
final class SwipeForwardAction extends Lambda implements Function0 {
    public static final SwipeForwardAction INSTANCE = new SwipeForwardAction();

    @Override
    public Object invoke() {
        this.goForward();
        return Unit.INSTANCE;
    }

    public final void goForward() {
        BrowserTab tab = TabController.INSTANCE.getCurrentTab();
        // A null current tab is skipped rather than reported.
        if (tab != null) {
            tab.goForward();
        }
    }

    SwipeForwardAction() {
        super(0);
    }
}
