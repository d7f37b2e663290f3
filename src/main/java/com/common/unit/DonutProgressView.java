/*
 * Draws a faint full ring and over it a white arc for the progress, both with a 3 dp stroke. The
 * arc starts at the top and runs clockwise. Both are inset by half the stroke width so the line
 * stays inside the padding.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100).
 */
public class DonutProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public DonutProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 shows a full ring and -5 shows an empty one. Then redraws.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the bounds, so insetting by half its width keeps the outer half
        // from being clipped at the view's edge.
        float half = trackPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // Starts at -90 degrees, which is the top. Progress 25 sweeps 90 degrees, and float math
        // lets 33 sweep 118.8.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, progressPaint);
    }
}
