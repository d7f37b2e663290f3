/*
 * Hides an image in debug mode unless the layout opts out through the boolean gone attribute,
 * which is read once at construction and defaults to true. Touch blocking and draw skipping ignore
 * that flag, so with gone set false the view keeps its place and any requested visibility, yet
 * stays blank and lets touches through. Outside debug mode every call goes straight to
 * AppCompatImageView.
 */
package com.common.unit.google;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.common.unit.AppHelper;
import free.speedvpn.video.downloader.R;

public class GoogleControlImageView extends AppCompatImageView {
    // Whether the view is forced gone in debug mode; read from the "gone" attribute
    private boolean gone = true;

    public GoogleControlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // With a null context or attribute set nothing is read, and gone keeps its default true.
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
        // Returning false leaves the touch unhandled, so the parent can offer it to views behind
        // this one.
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
