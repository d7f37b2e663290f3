/*
 * A float ValueAnimator whose cancel first sets the public cancelled flag and removes every
 * Animator listener. Because the list is cleared before super.cancel, those listeners never get
 * the cancel or end callbacks. Update listeners are kept in a separate list and stay attached.
 */
package com.common.unit;

import android.animation.ValueAnimator;

/**
 * Animator that doesn't invoke action on cancel
 */

public class CancellableAnimator extends ValueAnimator {
    public boolean cancelled = false;

    public static CancellableAnimator createWithValues(float... values) {
        CancellableAnimator animator = new CancellableAnimator();
        animator.setFloatValues(values);
        return animator;
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (getListeners() != null) {
            getListeners().clear();
        }
        super.cancel();
    }
}
