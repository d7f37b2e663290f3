/*
 * A text view that paints its own text with a horizontal two-color gradient across the view width,
 * centered in the measured box. It does not call the parent onDraw.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GradientColorTextView extends AppCompatTextView {
    private LinearGradient mLinearGradient;
    private Paint mPaint;
    private Rect mTextRect = new Rect();
    private int mViewWidth = 0;

    public GradientColorTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width, text bounds and gradient are rebuilt on every draw, so changes to the text or the
        // size show up without any other hook.
        this.mViewWidth = getMeasuredWidth();
        Paint paint = getPaint();
        this.mPaint = paint;
        String charSequence = getText().toString();
        paint.getTextBounds(charSequence, 0, charSequence.length(), this.mTextRect);
        float f = 0.0f;
        // The gradient runs from x 0 to the view width at y 0, so color changes only horizontally.
        // Null positions spread the two colors evenly.
        LinearGradient linearGradient = new LinearGradient(f, f, (float) this.mViewWidth, f, new int[]{-13568, -65536}, (float[]) null, Shader.TileMode.REPEAT);
        this.mLinearGradient = linearGradient;
        this.mPaint.setShader(linearGradient);
        // x is half the width minus half the text width, and the baseline is half the height plus
        // half the text height. Example: width 200 with text 80 wide gives x 60; height 50 with
        // text height 20 gives baseline 35.
        canvas.drawText(charSequence, (float) ((getMeasuredWidth() / 2) - (this.mTextRect.width() / 2)), (float) ((getMeasuredHeight() / 2) + (this.mTextRect.height() / 2)), this.mPaint);
    }
}
