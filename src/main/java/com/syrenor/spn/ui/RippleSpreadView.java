/*
 * Draws a filled centre dot with stroked rings that grow from the dot's diameter to an outer
 * diameter while fading, repeating forever. Construction reads and clamps the styled attributes.
 * It then starts four infinitely repeating ObjectAnimators that call the setOutSize setters by
 * property name, each offset by a quarter of the duration so the rings are evenly spaced. Each
 * setter stores a diameter and invalidates, and onDraw paints every ring with an alpha that falls
 * linearly as it widens. Attaching starts the animators, detaching cancels them, and the view
 * measures itself as an endSize-pixel square.
 */
package com.syrenor.spn.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import com.common.unit.ui.DensityUtil;
import com.calmeto.main.start.R;

public class RippleSpreadView extends View {

    private int innerColor;
    private float innerSize;

    private int ringColor;
    private float outerRadius;
    private int animDuration;
    private int cycleDuration;

    /**
     * Diameter range every ring animates over: startSize is the dot's diameter, and endSize is the
     * clamped outer diameter times alphaScale.
     */
    private float startSize, endSize;

    private int height, width;
    private float alphaScale;
    /**
     * Current diameters of the three delayed rings, written by the animators through the setters;
     * onDraw halves them to get radii.
     */
    private float waveRadius1, waveRadius2, waveRadius3;

    private Interpolator interpolator;
    private Paint innerPaint;
    private Paint ringPaint;
    /**
     * Outer diameter fixed at construction. The first animator overwrites outerRadius each frame,
     * but this value stays constant and anchors the alpha calculation in drawRing.
     */
    private float maxRadius;

    private ObjectAnimator spreadAnimator;
    private ObjectAnimator spreadAnimatorX;
    private ObjectAnimator spreadAnimatorXX;
    private ObjectAnimator spreadAnimatorXXX;

    private ObjectAnimator idleAnimator;
    private Context context;

    public RippleSpreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        interpolator = new LinearInterpolator();
        alphaScale = 1f;
        Context ctx = getContext();
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.RippleSpreadView);

        // Attributes are read by index into the RippleSpreadView styleable. Dimension defaults are
        // raw pixels, not dp, and the clamps below adjust them.
        innerColor = a.getColor(1, Color.parseColor("#E0E0E0"));
        innerSize = a.getDimension(2, 20.0f);
        cycleDuration = a.getInt(0, 500);

        ringColor = a.getColor(4, Color.parseColor("#ff0000"));
        outerRadius = a.getDimension(5, 24.0f);
        animDuration = a.getInt(3, 700);

        a.recycle();

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(innerColor);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtil.dp2px(ctx, 2.0f));
        ringPaint.setColor(ringColor);

        //region Adjust attributes
        if (innerSize < dpToPx(8)) {
            // A dot smaller than 8dp is replaced by 20dp, not raised to 8dp.
            innerSize = dpToPx(20);
        }
        // Durations outside 100–10000 ms fall back to 2000 ms; the 500 ms attribute default is
        // kept.
        if (cycleDuration < 100 || cycleDuration > 10000) {
            cycleDuration = 2000;
        }

        // These clamps keep the outer diameter at least 8dp and at least 2dp wider than the dot,
        // so endSize − startSize is never zero in drawRing. Example at density 3: a 20px dot is
        // under 24px and becomes 60px; the 24px outer passes the 8dp check, then becomes 66px.
        if (outerRadius < dpToPx(8)) {
            outerRadius = dpToPx(8);
        }
        if ((outerRadius - innerSize) < dpToPx(2)) {
            outerRadius = innerSize + dpToPx(2);
        }
        maxRadius = outerRadius;

        if (animDuration < 100 || animDuration > 10000) {
            animDuration = 2000;
        }
        //endregion

        //region Dynamics
        startSize = 1.0f * innerSize;
        endSize = 1.0f * outerRadius * alphaScale;

        // ObjectAnimator finds setOutSize, setOutSizeX and the others by these property names
        // through reflection. Renaming either the string or the setter stops that ring animating.
        spreadAnimator = ObjectAnimator.ofFloat(this, "outSize", startSize, endSize).setDuration(animDuration);
        spreadAnimatorX = ObjectAnimator.ofFloat(this, "outSizeX", startSize, endSize).setDuration(animDuration);
        spreadAnimatorXX = ObjectAnimator.ofFloat(this, "outSizeXX", startSize, endSize).setDuration(animDuration);
        spreadAnimatorXXX = ObjectAnimator.ofFloat(this, "outSizeXXX", startSize, endSize).setDuration(animDuration);

        configureRepeat(spreadAnimator);
        configureRepeat(spreadAnimatorX);
        configureRepeat(spreadAnimatorXX);
        configureRepeat(spreadAnimatorXXX);

        // The delays stagger the rings a quarter cycle apart; with the 700 ms default they start
        // at 0, 175, 350 and 525 ms.
        spreadAnimatorX.setStartDelay((long) animDuration / 4);
        spreadAnimatorXX.setStartDelay((long) animDuration * 2 / 4);
        spreadAnimatorXXX.setStartDelay((long) animDuration * 3 / 4);
        try {
            spreadAnimator.start();
            spreadAnimatorX.start();
            spreadAnimatorXX.start();
            spreadAnimatorXXX.start();
        } catch (Exception e) {
        }
        //endregion
    }

    private void configureRepeat(ObjectAnimator objectAnimator) {
        // RESTART jumps each ring back to startSize after it reaches endSize, instead of shrinking
        // it back.
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first ring uses outerRadius, which spreadAnimator animates, so it is a moving ring
        // rather than a fixed outline.
        drawRing(canvas, outerRadius, ringPaint, endSize, startSize, maxRadius);

        drawRing(canvas, waveRadius1, ringPaint, endSize, startSize, maxRadius);
        drawRing(canvas, waveRadius2, ringPaint, endSize, startSize, maxRadius);
        drawRing(canvas, waveRadius3, ringPaint, endSize, startSize, maxRadius);

        // The centre comes from the width and height set in onMeasure.
        canvas.drawCircle(width * 0.5f, height * 0.5f, innerSize * 0.5f, innerPaint);
    }

    private final void drawRing(Canvas canvas, float waveRadius, Paint ringP, float endSize, float startSize, float maxRadius_OrOuterRadius) {
        //calculate alpha
        float alpha_step = 255 / (endSize - startSize);
        ringP.setAlpha((int) (((maxRadius_OrOuterRadius * alpha_step) * alphaScale) - (alpha_step * waveRadius)));
        canvas.drawCircle(width * 0.5f, height * 0.5f, waveRadius * 0.5f, ringP);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the ring animators while detached. onAttachedToWindow starts them again.
        super.onDetachedFromWindow();
        try {
            // The null checks skip any animator that was never created.
            if (idleAnimator != null)
                idleAnimator.cancel();
            if (spreadAnimator != null)
                spreadAnimator.cancel();
            if (spreadAnimatorX != null)
                spreadAnimatorX.cancel();
            if (spreadAnimatorXX != null)
                spreadAnimatorXX.cancel();
            if (spreadAnimatorXXX != null)
                spreadAnimatorXXX.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animators were first started in initAttributes; starting them here resumes the
        // ripple after onDetachedFromWindow cancelled it.
        try {
            if (idleAnimator != null)
                idleAnimator.start();
            if (spreadAnimator != null)
                spreadAnimator.start();
            if (spreadAnimatorX != null)
                spreadAnimatorX.start();
            if (spreadAnimatorXX != null)
                spreadAnimatorXX.start();
            if (spreadAnimatorXXX != null)
                spreadAnimatorXXX.start();
        } catch (Exception e) {
        }
    }

    //region properties
    public void setInnerSize(float size) {
        // Changes only the drawn dot; the rings keep the startSize computed at construction.
        innerSize = size;
        invalidate();
    }

    public void setOutSize(float size) {
        // Called by spreadAnimator each frame. After construction, outerRadius only sizes the
        // first ring.
        outerRadius = size;
        invalidate();
    }

    public void setOutSizeX(float size) {
        waveRadius1 = size;
        invalidate();
    }

    public void setOutSizeXX(float size) {
        waveRadius2 = size;
        invalidate();
    }

    public void setOutSizeXXX(float size) {
        waveRadius3 = size;
        invalidate();
    }
    //endregion

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored: the view is always an endSize-pixel square, truncated to
        // int. These fields also position the centre in onDraw.
        width = (int) endSize;
        height = (int) endSize;
        setMeasuredDimension(width, height);
    }

    private float dpToPx(float dp) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: 8dp at density 2.75 gives 22px.
        float px = dp * metrics.density;
        return px;
    }
}
