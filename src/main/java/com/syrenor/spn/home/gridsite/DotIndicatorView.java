/*
 * Draws a row of page dots along the bottom of the view, with the selected page's dot in the
 * active paint. setDotTotal and setCurSelected store a new value and request a redraw only when it
 * changes. onDraw reads both and draws nothing for fewer than two dots.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DotIndicatorView extends View {
    public static final DotIndicatorView.DotIndicatorCompanion Companion;
    private static final int activeColor;
    private static final int inactiveColor;
    private int dotSpacing;
    private float dotRadius;
    private int dotTotal;
    private Paint activePaint;
    private Paint inactivePaint;
    private int curSelected;

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.activePaint.setColor(activeColor);
        this.inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.inactivePaint.setColor(inactiveColor);
        float density = context.getResources().getDisplayMetrics().density;
        // The 3dp radius and 6dp gap are converted to pixels once, using the screen density.
        this.dotRadius = 3.0F * density;
        this.dotSpacing = (int) (6.0F * density);
    }

    public final int getDotTotal() {
        return this.dotTotal;
    }

    public final void setDotTotal(int value) {
        if (this.dotTotal != value) {
            this.dotTotal = value;
            // postInvalidate may be called off the UI thread.
            this.postInvalidate();
        }

    }

    public final void setCurSelected(int value) {
        if (this.curSelected != value) {
            this.curSelected = value;
            this.postInvalidate();
        }

    }

    public final int getCurSelected() {
        // An out-of-range index is clamped to the last dot: with 3 dots and 5 selected, 2 is
        // returned.
        int selected = this.curSelected;
        return selected >= this.dotTotal ? this.dotTotal - 1 : selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int total = this.dotTotal;
        if (total >= 2) {
            // dots are centered horizontally with spacing only between neighbours
            float startX = ((float) this.getWidth() - ((float) 2 * this.dotRadius * (float) total + (float) (this.dotSpacing * (total - 1)))) / (float) 2 + this.dotRadius;
            // Centres sit one radius above the bottom edge, so the dots touch it.
            float centerY = (float) this.getHeight() - this.dotRadius;
            int count = this.dotTotal;

            for (int i = 0; i < count; ++i) {
                canvas.drawCircle(startX, centerY, this.dotRadius, i == this.getCurSelected() ? this.activePaint : this.inactivePaint);
                // Each step moves one diameter plus one gap, giving centres 76, 100 and 124 in the
                // example above.
                startX += (float) this.dotSpacing + 2.0F * this.dotRadius;
            }

        }
    }

    static {
        Companion = new DotIndicatorView.DotIndicatorCompanion((DefaultConstructorMarker) null);
        activeColor = (int) 4284900966L;
        inactiveColor = (int) 4291611852L;
    }

    /**
     * Holder with no members.
     */
    public static final class DotIndicatorCompanion {
        private DotIndicatorCompanion() {
        }

        public DotIndicatorCompanion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
