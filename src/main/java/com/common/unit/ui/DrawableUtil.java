/*
 * Builds rounded-rectangle GradientDrawable backgrounds in code from dp sizes and from colours
 * given either as strings for Color.parseColor or as packed ints. Five builders do the work:
 * string and int stroked variants, a two-colour linear gradient, an eight-value corner array and a
 * four-value corner array. Every other method only forwards to one of these. Each builder converts
 * dp to pixels through DensityUtil.dpToPx and wraps its drawable setup in try/catch, so a bad
 * colour string still returns a drawable holding whatever steps finished before the failure.
 */
package com.common.unit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

public class DrawableUtil {

    /**
     * Fill only: the null stroke colour makes the builder skip setStroke, so the 0 width is never
     * used.
     */
    public static GradientDrawable createSolidDrawable(Context context, float cornerRadius, String colorStr) {
        return createStrokedDrawable(context, cornerRadius, colorStr, null, 0);
    }

    public static GradientDrawable createSolidDrawable(Context context, float radius, int colors) {
        // Color.TRANSPARENT is the marker for "no stroke", which the int overload checks.
        return createStrokedDrawable(context, radius, colors, Color.TRANSPARENT, 0);
    }

    /**
     * An empty or null strokeColor or bgColor skips that step. An unparsable colour makes
     * Color.parseColor throw IllegalArgumentException, which is caught. For example, a bad bgColor
     * still returns the shape with its radius and any stroke already set.
     */
    public static GradientDrawable createStrokedDrawable(Context context, float cornerRadius, String bgColor, String strokeColor, int strokeWidht) {

        int radius = DensityUtil.dpToPx(context, cornerRadius);
        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(radius);
            if (!TextUtils.isEmpty(strokeColor))
                gradientDrawable.setStroke(DensityUtil.dpToPx(context, strokeWidht), Color.parseColor(strokeColor));
            if (!TextUtils.isEmpty(bgColor))
                gradientDrawable.setColor(Color.parseColor(bgColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Both colours are parsed before setColors, so if either one is missing or unparsable the
     * drawable keeps its shape and radius but gets no colours. A null orientation leaves
     * GradientDrawable's default of top to bottom.
     */
    public static GradientDrawable createGradientDrawable(Context context, float cornerRadius, String startColor, String endColor, GradientDrawable.Orientation orientation) {

        int radius = DensityUtil.dpToPx(context, cornerRadius);
        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(radius);
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            int[] colors = {Color.parseColor(startColor), Color.parseColor(endColor)};
            gradientDrawable.setColors(colors);
            if (orientation != null) {
                gradientDrawable.setOrientation(orientation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Takes packed ARGB ints, so nothing is parsed here; only the dp conversion and the drawable
     * calls can throw.
     */
    public static GradientDrawable createStrokedDrawable(Context context, float cornerRadius, int bgColor, int strokeColor, int strokeWidht) {

        int radius = DensityUtil.dpToPx(context, cornerRadius);
        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(radius);
            // Color.TRANSPARENT marks an absent colour here, matching what createSolidDrawable
            // passes.
            if (strokeColor != Color.TRANSPARENT)
                gradientDrawable.setStroke(DensityUtil.dpToPx(context, strokeWidht), strokeColor);
            if (bgColor != Color.TRANSPARENT)
                gradientDrawable.setColor(bgColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * radiis holds the eight values setCornerRadii expects, an x and a y radius for each corner
     * starting at top-left and going clockwise, all in dp. It is converted to pixels in place, so
     * the caller's array holds pixel values afterwards. A null array throws inside the try and is
     * caught, which leaves the colours set and the corners square.
     */
    public static GradientDrawable createCornerRadiiDrawable(Context context, float[] radiis,
                                                             String bgColor, String strokeColor, int strokeWidth) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            if (!TextUtils.isEmpty(strokeColor))
                gradientDrawable.setStroke(DensityUtil.dpToPx(context, strokeWidth), Color.parseColor(strokeColor));
            if (!TextUtils.isEmpty(bgColor))
                gradientDrawable.setColor(Color.parseColor(bgColor));

            for (int i = 0; i < radiis.length; i++) {
                radiis[i] = DensityUtil.dpToPx(context, radiis[i]);
            }
            gradientDrawable.setCornerRadii(radiis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Takes four corner radii in dp and expands each into the x/y pair expected by setCornerRadii.
     */
    public static GradientDrawable createFourCornerRadiiDrawable(Context context, float[] radiis,
                                                                 String bgColor, String strokeColor, int strokeWidth) {
        // Any length other than exactly four returns null instead of a drawable, so callers must
        // handle null.
        if (radiis == null || radiis.length != 4) {
            return null;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        try {
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            if (!TextUtils.isEmpty(strokeColor))
                gradientDrawable.setStroke(DensityUtil.dpToPx(context, strokeWidth), Color.parseColor(strokeColor));
            if (!TextUtils.isEmpty(bgColor))
                gradientDrawable.setColor(Color.parseColor(bgColor));

            // Converted in place as in createCornerRadiiDrawable, so the caller's four values also
            // become pixels.
            for (int i = 0; i < radiis.length; i++) {
                radiis[i] = DensityUtil.dpToPx(context, radiis[i]);
            }
            // i / 2 maps indexes 0..7 to 0,0,1,1,2,2,3,3. For example, [4, 8, 0, 0] after
            // conversion becomes [4, 4, 8, 8, 0, 0, 0, 0], which gives each corner equal x and y
            // radii.
            float[] copy = new float[radiis.length * 2];
            for (int i = 0; i < radiis.length * 2; i++) {
                copy[i] = radiis[i / 2];
            }
            gradientDrawable.setCornerRadii(copy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }


    /**
     * This method and all below it are aliases that forward to a builder above, so a change to a
     * builder reaches every alias that routes to it.
     */
    public static GradientDrawable createSolid(Context context, float cornerRadius, String colorStr) {
        return createSolidDrawable(context, cornerRadius, colorStr);
    }

    /**
     * createRoundDrawable has three overloads, which reach the solid, stroked and eight-value
     * corner builders.
     */
    public static GradientDrawable createRoundDrawable(Context context, float cornerRadius, String colorStr) {
        return createSolidDrawable(context, cornerRadius, colorStr);
    }

    public static GradientDrawable createRoundDrawable(Context context, float cornerRadius, String bgColor, String strokeColor, int strokeWidth) {
        return createStrokedDrawable(context, cornerRadius, bgColor, strokeColor, strokeWidth);
    }

    public static GradientDrawable createStroke(Context context, float cornerRadius, String bgColor, String strokeColor, int strokeWidth) {
        return createStrokedDrawable(context, cornerRadius, bgColor, strokeColor, strokeWidth);
    }

    /**
     * The int colour aliases go to the int overloads, where Color.TRANSPARENT means no fill or no
     * stroke.
     */
    public static GradientDrawable createRoundedDrawable(Context context, float radius, int color) {
        return createSolidDrawable(context, radius, color);
    }

    public static GradientDrawable createRoundedDrawable(Context context, float cornerRadius, int bgColor, int strokeColor, int strokeWidth) {
        return createStrokedDrawable(context, cornerRadius, bgColor, strokeColor, strokeWidth);
    }

    public static GradientDrawable createRoundDrawable(Context context, float[] radii, String bgColor, String strokeColor, int strokeWidth) {
        return createCornerRadiiDrawable(context, radii, bgColor, strokeColor, strokeWidth);
    }

    public static GradientDrawable createCorners(Context context, float[] radii, String bgColor, String strokeColor, int strokeWidth) {
        return createCornerRadiiDrawable(context, radii, bgColor, strokeColor, strokeWidth);
    }

    public static GradientDrawable createGradient(Context context, float cornerRadius, String startColor, String endColor, GradientDrawable.Orientation orientation) {
        return createGradientDrawable(context, cornerRadius, startColor, endColor, orientation);
    }
}
