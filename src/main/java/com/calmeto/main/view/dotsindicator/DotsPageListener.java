/*
 * Implements the older ViewPager listener for the dots indicator by forwarding each scroll's page
 * index and fractional offset to DotsScrollHelper; selection and scroll-state callbacks stay empty
 * since the helper works only from the scroll position.
 */
package com.calmeto.main.view.dotsindicator;

import androidx.viewpager.widget.ViewPager;

public final class DotsPageListener implements ViewPager.OnPageChangeListener {

    final DotsScrollHelper scrollHelper;

    /**
     * Create a new DotsPageListener
     * @param dotsIndicator receives the {@link ViewPager} scroll position
     */
    DotsPageListener(DotsScrollHelper dotsIndicator) {
        this.scrollHelper = dotsIndicator;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollHelper.onPageScrolled(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Empty
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Empty
    }
}
