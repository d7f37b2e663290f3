/*
 * A GradientDrawable that keeps the last ARGB value passed to setColor in its color field while
 * still applying it.
 */
package com.calmeto.main.view.dotsindicator;

import android.graphics.drawable.GradientDrawable;

public final class DotsIndicatorDrawable extends GradientDrawable {

    private int color;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor(int argb) {
        super.setColor(argb);
        this.color = argb;
    }
}
