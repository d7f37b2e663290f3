/*
 * Suppresses a Lottie animation view in debug mode by forcing it GONE at construction and on every
 * visibility request, refusing touches and skipping all drawing. Outside debug mode it is an
 * ordinary LottieAnimationView.
 */
package com.common.unit.google;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.common.unit.AppHelper;

public class GoogleControlLottieAnimationView extends LottieAnimationView {


    public GoogleControlLottieAnimationView(Context context, AttributeSet attrs) {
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
        // Replacing every requested value with GONE means callers elsewhere can never reveal the
        // animation while debug mode holds.
        if (AppHelper.isDebugMode()) {
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // False tells the parent the touch went unhandled, so it can go to views behind this one.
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
