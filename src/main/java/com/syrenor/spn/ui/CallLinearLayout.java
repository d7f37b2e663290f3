/*
 * A LinearLayout that lets outside code watch each measure pass. An optional two-argument callback
 * in measureBeforeCall gets the raw width and height measure specs before the normal LinearLayout
 * measurement runs.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class CallLinearLayout extends LinearLayout {
    private Function2<? super Integer, ? super Integer, Unit> measureBeforeCall;

    public final Function2<Integer, Integer, Unit> getMeasureBeforeCall() {
        return (Function2<Integer, Integer, Unit>) this.measureBeforeCall;
    }

    public final void setMeasureBeforeCall(Function2<? super Integer, ? super Integer, Unit> function2) {
        this.measureBeforeCall = function2;
    }

    public CallLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Function2<? super Integer, ? super Integer, Unit> function2 = this.measureBeforeCall;
        // A null callback means there is no observer, and measurement goes ahead unchanged.
        if (function2 != null) {
            function2.invoke(Integer.valueOf(widthMeasureSpec), Integer.valueOf(heightMeasureSpec));
        }
        // The callback runs first, so any change it makes to children is seen by this same measure
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
