/*
 * Lays pages out vertically, lets a PagerSnapHelper settle every fling on one page, and turns
 * RecyclerView callbacks into PagerListener events. scrollVerticallyBy records the last scroll
 * direction in drift, and the detach callback reads it to tell forward from backward. Events are
 * dropped while no listener is set.
 */
package com.download.ytb.shorts.manager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.listener.PagerListener;

/**
 * Vertical list that snaps one full page at a time and reports page changes to a PagerListener.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private PagerListener listener;
    /**
     * The last dy passed to scrollVerticallyBy: positive when scrolling toward later items,
     * negative toward earlier ones, and 0 counts as forward.
     */
    private int drift;

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Fires when the attached view is the only child, as when the first page is
                    // laid out.
                    if (listener != null && getChildCount() == 1) {
                        listener.onInitialLayout();
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    if (listener != null) {
                        listener.onSwipeChanged(drift >= 0, getPosition(view));
                    }
                }
            };

    public ViewPagerLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    public void setOnViewPagerListener(PagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        snapHelper.attachToRecyclerView(view);
        // Added on attach and removed on detach, so a list that is reattached does not report each
        // event twice.
        view.addOnChildAttachStateChangeListener(attachListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(attachListener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
            View snapView = snapHelper.findSnapView(this);
            if (snapView != null) {
                int position = getPosition(snapView);
                // isBottom compares with the last adapter position: with 10 items, settling on
                // position 9 reports true.
                listener.onPageSelected(position, position == getItemCount() - 1);
            }
        }
        if (listener != null) {
            listener.onPageStateChanged(state);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }
}
