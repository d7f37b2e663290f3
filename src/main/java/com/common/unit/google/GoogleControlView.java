/*
 * A plain view that vanishes in debug mode: it is set GONE when built and on every visibility
 * request, passes no touches down and draws nothing. Outside debug mode each override defers to
 * View.
 */
package com.common.unit.google;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.common.unit.AppHelper;

public class GoogleControlView extends View {


    public GoogleControlView(Context context, AttributeSet attrs) {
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
        // The check is made at every draw rather than stored, so a change of mode shows at the
        // next frame, even though visibility only changes on a later setVisibility call.
        if (!AppHelper.isDebugMode()) {
            super.draw(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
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
