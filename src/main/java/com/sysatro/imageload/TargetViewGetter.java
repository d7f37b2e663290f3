/*
 * Zero-argument function that returns the View it was built with. ViewLoader wraps it in a
 * LazyValue, and its result and failure handlers read the target view through that.
 */
package com.sysatro.imageload;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TargetViewGetter extends Lambda implements Function0 {

    final View target;

    @Override
    public View invoke() {
        return getTarget();
    }

    public final View getTarget() {
        return target;
    }

    TargetViewGetter(View view) {
        super(0);
        this.target = view;
    }
}
