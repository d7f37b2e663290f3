/*
 * Builds solid rounded rectangles from a dp radius and a colour string.
 */
package com.common.unit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class ShapeDrawableUtil {
    /**
     * A rectangle of the given colour ("#rrggbb") with corners of radiusDp.
     */
    public static GradientDrawable getShapeDrawable(Context context, float radiusDp, String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The radius is turned into whole pixels first, so 8dp at density 3 becomes 24px.
        drawable.setCornerRadius(DensityUtil.dpToPx(context, radiusDp));
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }
}
