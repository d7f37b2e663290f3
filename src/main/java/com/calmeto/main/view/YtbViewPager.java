/*
 * A ViewPager whose swiping can be switched off. While scrollable is false, both touch handling
 * and interception return false, so the pager does not page and does not take gestures from its
 * children. The flag starts true and can be changed at any time through setScrollable.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class YtbViewPager extends ViewPager {
    public YtbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean scrollable = true;

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollable) {
            // Returning false leaves the event unconsumed by the pager.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollable) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);

    }
}
