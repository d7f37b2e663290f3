/*
 * A shared, stateless swipe-back action: calling it moves the global tab controller back one step
 * and returns Unit, as a no-argument function must.
 */
package com.syrenor.spn.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.tab.TabController;

final class SwipeBackAction extends Lambda implements Function0 {
    public static final SwipeBackAction INSTANCE = new SwipeBackAction();

    @Override
    public Object invoke() {
        this.goBack();
        return Unit.INSTANCE;
    }

    public final void goBack() {
        TabController.INSTANCE.goBack();
    }

    SwipeBackAction() {
        super(0);
    }
}
