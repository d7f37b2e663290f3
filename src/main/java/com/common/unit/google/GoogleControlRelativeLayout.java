/*
 * Hides a relative container in debug mode when its gone attribute is true, the default; that
 * attribute is read only once in the constructor. With gone false, visibility requests are
 * honoured, yet touches are still refused and nothing is drawn, so the container holds its space
 * while staying blank. Outside debug mode it behaves as a plain RelativeLayout.
 */
package com.common.unit.google;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.common.unit.AppHelper;
import free.speedvpn.video.downloader.R;

public class GoogleControlRelativeLayout extends RelativeLayout {

    // Whether the view is forced gone in debug mode; read from the "gone" attribute
    private boolean gone = true;

    public GoogleControlRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // If either argument is null no attribute is read, gone stays true, and debug mode hides
        // the container.
        if (context != null && attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GoogleControlView);
            gone = typedArray.getBoolean(R.styleable.GoogleControlView_gone, true);
            typedArray.recycle();
        }
        if (AppHelper.isDebugMode()) {
            if (gone) {
                super.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (AppHelper.isDebugMode()) {
            if (gone) {
                super.setVisibility(GONE);
            } else {
                super.setVisibility(visibility);
            }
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
        // Skipping dispatchDraw keeps children from painting even when the framework renders this
        // container through dispatchDraw instead of draw().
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
