/*
 * Builds a keyframed attention animation, which the caller must start.
 */
package com.common.unit.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class ViewAnimators {
    /**
     * A one second shake: the view grows to scale and turns back and forth by up to shakeDegrees.
     */
    public static ObjectAnimator shake(View view, float scale, float shakeDegrees) {
        // Scale rises to the target in the first tenth (100 ms), holds until nine tenths and
        // returns to 1 at the end; with scale 1.2 the view stays 20 percent larger for 800 ms.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.1f, scale), Keyframe.ofFloat(0.9f, scale), Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.1f, scale), Keyframe.ofFloat(0.9f, scale), Keyframe.ofFloat(1f, 1f));
        // Rotation flips sign every tenth, in nine swings between -shakeDegrees and shakeDegrees,
        // and starts and ends at 0 so the view finishes upright.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, -shakeDegrees), Keyframe.ofFloat(0.2f, shakeDegrees),
                Keyframe.ofFloat(0.3f, -shakeDegrees), Keyframe.ofFloat(0.4f, shakeDegrees),
                Keyframe.ofFloat(0.5f, -shakeDegrees), Keyframe.ofFloat(0.6f, shakeDegrees),
                Keyframe.ofFloat(0.7f, -shakeDegrees), Keyframe.ofFloat(0.8f, shakeDegrees),
                Keyframe.ofFloat(0.9f, -shakeDegrees), Keyframe.ofFloat(1f, 0f));
        return ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation).setDuration(1000);
    }
}
