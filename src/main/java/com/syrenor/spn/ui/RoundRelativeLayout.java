/*
 * Rounds the corners of a RelativeLayout and everything drawn inside it. draw fills a rounded
 * rectangle on an offscreen layer. It then draws the layout into a second layer composited onto
 * the first with SRC_IN, so only pixels inside the rounded shape survive. onLayout refreshes the
 * bounds used for both layers.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import com.calmeto.main.start.R;

public class RoundRelativeLayout extends RelativeLayout {
    private final RectF bounds = new RectF();
    private float cornerRadius = 10;

    private final Paint maskPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private int backgroundColor;

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout);

        // Radius and colour default to 10 pixels and white when the attributes are absent.
        cornerRadius = a.getDimension(1, 10.0f);
        backgroundColor = a.getColor(0, Color.WHITE);
        a.recycle();

        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = getWidth();
        final int height = getHeight();
        // draw relies on these bounds; until the first layout they are empty.
        bounds.set(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.saveLayer(bounds, backgroundPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // The restores pop the mask layer first, compositing the children through SRC_IN, and then
        // the shape layer onto the canvas.
        canvas.restore();
        canvas.restore();
    }
}
