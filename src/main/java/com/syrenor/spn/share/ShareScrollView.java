/*
 * ScrollView that passes each new vertical scroll offset to one optional listener.
 */
package com.syrenor.spn.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public final class ShareScrollView extends ScrollView {

    public ShareScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ShareScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ScrollListener scrollListener;

    /**
     * A later call replaces the listener; passing null stops the forwarding.
     */
    public final void setOnScrollListener(ScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    /**
     * Only delegates to ScrollView; the reported range is unchanged.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the change first; only the new top offset t reaches the listener,
        // while horizontal and old offsets are dropped.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(t);
        }
    }


    public interface ScrollListener {
        void onScrolled(int scrollY);
    }
}
