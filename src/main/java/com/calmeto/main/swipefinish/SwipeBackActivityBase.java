package com.calmeto.main.swipefinish;

/**
 * Gives access to the activity's SwipeBackLayout and swipe-back switch.
 */
public interface SwipeBackActivityBase {
    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void scrollToFinishActivity();

}
