package com.download.ytb.shorts.listener;

/**
 * Page events of a ViewPagerLayoutManager.
 */
public interface PagerListener {

    /** The first page has been laid out. */
    void onInitialLayout();

    /** A page left the screen; isContinue is true when the list moved forward. */
    void onSwipeChanged(boolean isContinue, int position);

    /** The list settled on a page; isBottom is true on the last one. */
    void onPageSelected(int position, boolean isBottom);

    /** The scroll state of the list changed (RecyclerView.SCROLL_STATE_*). */
    void onPageStateChanged(int state);
}
