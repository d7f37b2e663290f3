package com.syrenor.spn.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.tab.TabController;

/**
 * Run on a back swipe. It moves the current tab back through TabController.
 */
final class TabRefreshAction extends Lambda implements Function0 {
    public static final TabRefreshAction INSTANCE = new TabRefreshAction();

    @Override
    public Object invoke() {
        this.refreshTab();
        return Unit.INSTANCE;
    }

    public final void refreshTab() {
        TabController.INSTANCE.goBack();
    }

    TabRefreshAction() {
        super(0);
    }
}
