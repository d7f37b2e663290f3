/*
 * An abstract FrameLayout that calls onFirstDraw once, right after its children are drawn for the
 * first time.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class FrameLayoutExt extends FrameLayout {
    private boolean firstDraw = true;

    public abstract void onFirstDraw();

    public FrameLayoutExt(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The flag is cleared before the callback, so a draw that happens during or after
        // onFirstDraw never calls it again.
        if (this.firstDraw) {
            this.firstDraw = false;
            onFirstDraw();
        }
    }
}
