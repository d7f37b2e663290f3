/*
 * Maps animation progress t in [0, 1] to (t − 1)^5 + 1, so values rise fast and then flatten; t =
 * 0.5 gives 0.96875.
 */
package com.syrenor.spn.ui;

import android.view.animation.Interpolator;

/**
 * 由快到缓的平滑变化公式
 */
final class EaseOutQuintInterpolator implements Interpolator {
    public static final EaseOutQuintInterpolator INSTANCE = new EaseOutQuintInterpolator();

    public final float getInterpolation(float input) {
        return (input - 1.0F) * (input - 1.0F) * (input - 1.0F) * (input - 1.0F) * (input - 1.0F) + 1.0F;
    }
}
