/*
 * Adapts ViewPager2 page-change callbacks for the dots indicator: each scroll update is forwarded
 * to the shared DotsScrollHelper as page index and fractional offset, dropping the pixel offset.
 */
package com.calmeto.main.view.dotsindicator;

import androidx.viewpager2.widget.ViewPager2;

public final class DotsPage2Listener extends ViewPager2.OnPageChangeCallback {

    final DotsScrollHelper scrollHelper;

    /**
     * Create a new DotsPage2Listener
     * @param dotsIndicator receives the {@link ViewPager2} scroll position
     */
    DotsPage2Listener(DotsScrollHelper dotsIndicator) {
        this.scrollHelper = dotsIndicator;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        scrollHelper.onPageScrolled(position, positionOffset);
    }
}
