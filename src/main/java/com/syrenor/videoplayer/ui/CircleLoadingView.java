/*
 * Draws a fixed 270 degree white arc and gets its motion from a view animation rather than from
 * redrawing. start attaches an endless one-second rotation about the centre, and stop clears it.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The player's buffering indicator: a three-quarter ring turning while started.
 */
public class CircleLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleLoadingView(Context context) {
        this(context, null);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        // The ring uses a 3 dp stroke with round caps at both ends of the arc.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /** Starts turning; the running animation is what getAnimation() returns. */
    public void start() {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        // startAnimation replaces any animation already set, so calling start twice does not stack
        // two rotations.
        startAnimation(rotate);
    }

    public void stop() {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // Inset by the whole stroke width so the ring stays inside the view's bounds.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at the top (-90 degrees) and sweeps 270 degrees clockwise, leaving a quarter of
        // the ring open.
        canvas.drawArc(bounds, -90, 270, false, paint);
    }
}
