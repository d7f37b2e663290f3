/*
 * Takes no touches at all while its alpha is zero or below, and handles them normally at any
 * higher alpha.
 */
package com.syrenor.spn.downwebvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that ignores touches while fully transparent.
 */
public class AlphaNOClickLinear extends LinearLayout {
    public AlphaNOClickLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getAlpha() <= 0) {
            // Returning false leaves the event unhandled, so the touch goes to the views behind
            // this one.
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }
}
