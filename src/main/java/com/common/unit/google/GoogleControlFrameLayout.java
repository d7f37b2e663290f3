/*
 * Keeps a frame container out of sight in debug mode: it is forced GONE, passes on no touches and
 * draws nothing. Outside debug mode it acts as a plain FrameLayout. The mode is read on every call
 * rather than cached, so touch and drawing follow a change at once, while visibility only follows
 * at the next setVisibility call.
 */
package com.common.unit.google;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.common.unit.AppHelper;

public class GoogleControlFrameLayout extends FrameLayout {


    public GoogleControlFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (AppHelper.isDebugMode()) {
            super.setVisibility(GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (AppHelper.isDebugMode()) {
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppHelper.isDebugMode()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!AppHelper.isDebugMode()) {
            super.draw(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Overridden as well as draw(), because a container that paints nothing itself can be
        // rendered through dispatchDraw alone, which would still paint the children.
        if (!AppHelper.isDebugMode()) {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!AppHelper.isDebugMode()) {
            super.onDraw(canvas);
        }
    }
}
