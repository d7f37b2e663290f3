/*
 * A vertical LinearLayout built in code: a rounded translucent panel holding an icon above a white
 * horizontal progress bar, all sized in dp. Callers set the icon and the level each time the swipe
 * changes them.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The centred overlay shown while a swipe changes volume or brightness: an icon above a level bar.
 */
public class IconProgressView extends LinearLayout {

    private final ImageView iconView;
    private final ProgressBar levelBar;

    public IconProgressView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(dp(8));
        setBackground(background);

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(dp(36), dp(36)));

        // The horizontal style must be passed here; without it the ProgressBar is an indeterminate
        // spinner.
        levelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        levelBar.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        LayoutParams barParams = new LayoutParams(dp(100), dp(4));
        barParams.topMargin = dp(10);
        addView(levelBar, barParams);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /** Shows progress out of max; values outside 0..max are clamped. */
    public void setLevel(int progress, int max) {
        // max is kept at 1 or more, so setLevel(5, 0) gives max 1 and progress 0.
        levelBar.setMax(Math.max(max, 1));
        // Clamping uses the max passed in, not the adjusted one. setLevel(150, 100) shows 100, and
        // setLevel(-3, 100) shows 0.
        levelBar.setProgress(Math.max(0, Math.min(progress, max)));
    }


    private int dp(float value) {
        // Converts dp to pixels and truncates; 12 dp at density 1.5 gives 18.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
