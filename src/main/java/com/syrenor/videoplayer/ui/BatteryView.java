/*
 * Draws a battery glyph in code with two white paints: a stroked body, a solid cap on the right,
 * and an inner bar whose width follows the power level. setPower clamps the value and redraws.
 * onDraw recomputes every rectangle from the view's current size.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The battery level in the full-screen player's top bar: an outline with a cap, filled to the
 * power percentage.
 */
public class BatteryView extends View {

    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts full, so the view shows 100 until setPower is called.
     */
    private int power = 100;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.WHITE);
        // The outline is 1 dp wide, and every inset below is derived from it.
        outline.setStrokeWidth(getResources().getDisplayMetrics().density);
        fill.setColor(Color.WHITE);
    }

    /** The level in percent, kept within 0..100. */
    public void setPower(int power) {
        this.power = Math.max(0, Math.min(power, 100));
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = outline.getStrokeWidth();
        float capWidth = getWidth() * 0.08f;
        float bodyRight = getWidth() - capWidth - stroke;
        rect.set(stroke, stroke, bodyRight, getHeight() - stroke);
        canvas.drawRect(rect, outline);
        canvas.drawRect(bodyRight, getHeight() * 0.3f, getWidth() - stroke, getHeight() * 0.7f, fill);
        float inner = stroke * 2;
        // The fill runs from twice the stroke to the body's inner edge. At 100 px by 40 px,
        // density 1 and power 50, bodyRight is 91 and levelRight is 2 + 88 * 0.5 = 46.
        float levelRight = inner + (bodyRight - stroke - inner) * power / 100f;
        canvas.drawRect(inner, inner, levelRight, getHeight() - inner, fill);
    }
}
