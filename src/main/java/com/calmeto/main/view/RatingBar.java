/*
 * Draws five stars across the view's width, each one a ten-point path built inside its own cell of
 * width/5. A star is filled when its index is below the current star value. A touch turns the
 * finger's x position into a whole count from 1 to 5, stores it through setStar and tells the
 * listener only when the count changes. setStar, called from code, clamps its input to 0..5 and
 * keeps fractions. setShowGuide only swaps the colour used for the empty stars.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The five stars of the rate-us dialog. A tap or drag sets whole stars and tells the listener;
 * setStar sets them from code (the guide animation); the guide mode draws empty stars highlighted.
 */
public class RatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    /**
     * Sets the cell width, the upper clamp in setStar and onTouchEvent, and the number of stars
     * the draw loop paints.
     */
    private static final int STAR_COUNT = 5;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    /**
     * Held within 0..STAR_COUNT. Star i is filled when i < star, so a value of 2.5 fills three
     * stars.
     */
    private float star;
    private boolean animate = true;
    private boolean showGuide;
    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(0xFFFFC107);
        emptyPaint.setColor(Color.LTGRAY);
    }

    public void setStar(float star) {
        // Clamps the value, so 7 becomes 5 and -1 becomes 0, then redraws.
        this.star = Math.max(0f, Math.min(star, STAR_COUNT));
        invalidate();
    }


    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setShowGuide(boolean showGuide) {
        this.showGuide = showGuide;
        // Only the empty-star paint changes, so filled stars look the same in both modes.
        emptyPaint.setColor(showGuide ? 0xFFFFE082 : Color.LTGRAY);
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up are all consumed, so dragging across the bar updates the rating as the
        // finger moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            float cell = getWidth() / (float) STAR_COUNT;
            // With a width of 500 each cell is 100, and x = 250 gives ceil(2.5) = 3. Before layout
            // the width is 0, so the cell is 0 and the rating becomes 0, which the next line
            // raises to 1.
            float rating = cell <= 0 ? 0 : (float) Math.ceil(Math.max(0, event.getX()) / cell);
            rating = Math.max(1, Math.min(rating, STAR_COUNT));
            // The listener fires only when the whole-star count changes, so moving inside one cell
            // does not repeat the callback.
            if (rating != star) {
                setStar(rating);
                if (listener != null) {
                    listener.onRatingChange(rating);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) STAR_COUNT;
        // Using 45% of the smaller of cell width and view height keeps each star inside its cell.
        float radius = Math.min(cell, getHeight()) * 0.45f;
        for (int i = 0; i < STAR_COUNT; i++) {
            buildStar(cell * i + cell / 2f, getHeight() / 2f, radius);
            canvas.drawPath(starPath, i < star ? fillPaint : emptyPaint);
        }
    }

    /**
     * Puts 10 vertices 36 degrees apart, starting straight up at -90 degrees, alternating between
     * the outer radius and an inner radius of 40% of it. The single starPath is reset and reused
     * for every star.
     */
    private void buildStar(float cx, float cy, float outer) {
        starPath.reset();
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy + r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }
}
