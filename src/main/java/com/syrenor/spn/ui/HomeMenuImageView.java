/*
 * An image view that can paint a rounded background behind its image and a small alert drawable
 * near the top, right of center. init converts the dp sizes to pixels and splits the background
 * color into alpha, red, green and blue fields. applyTheme refreshes those fields, and onDraw
 * applies them to the background paint. The setters for the alert drawable and the background flag
 * both invalidate so onDraw runs again. Both extras are drawn before super.onDraw, so the image
 * lands on top of them.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.DisplayUtils;
import com.syrenor.util.ThemeColors;

import free.speedvpn.video.downloader.R;

public final class HomeMenuImageView extends ImageView {
    private int alertOffset;
    private int alertSize;
    private int alertTop;
    private int alpha;
    /**
     * This initializer runs before the constructor body. applyTheme later reloads the same
     * resource.
     */
    private int backgroundColor = getResources().getColor(R.color.color_F2F3F5);
    private Drawable alertDrawable;
    private Paint alertPaint;
    private Paint backgroundPaint;
    private int blue;
    private int green;
    private int red;
    private boolean showBackground;

    public HomeMenuImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        init();
    }

    private final void init() {
        // The alert is a square 9dp on a side, with its top 17dp from the view top and its left
        // edge 14dp right of the horizontal center.
        this.alertSize = DisplayUtils.dpToPx(getContext(), 9.0f);
        this.alertTop = DisplayUtils.dpToPx(getContext(), 17.0f);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        this.backgroundPaint = paint;
        // The components are cached so onDraw can call setARGB directly.
        this.red = Color.red(this.backgroundColor);
        this.green = Color.green(this.backgroundColor);
        this.blue = Color.blue(this.backgroundColor);
        this.alpha = Color.alpha(this.backgroundColor);
        this.alertOffset = DisplayUtils.dpToPx(getContext(), 14.0f);
        Paint paint2 = new Paint();
        paint2.setColor(ThemeColors.accentColors[0]);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        this.alertPaint = paint2;
        applyTheme();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");
        Paint paint = null;
        // The assignment inside the condition only runs when showBackground is true. The
        // background is skipped when the flag is off or the paint is missing.
        if (this.showBackground && (paint = this.backgroundPaint) != null) {
            paint.setARGB(this.alpha, this.red, this.green, this.blue);
            // The rounded rectangle spans the full height, is inset 8dp from each side and has
            // 16dp corner radii. Example: on a 100dp-wide view it spans 8dp to 92dp.
            canvas.drawRoundRect(new RectF((float) DisplayUtils.dpToPx(getContext(), 8.0f), 0.0f, (float) (getWidth() - DisplayUtils.dpToPx(getContext(), 8.0f)), (float) getHeight()), (float) DisplayUtils.dpToPx(getContext(), 16.0f), (float) DisplayUtils.dpToPx(getContext(), 16.0f), paint);
        }
        if (this.alertDrawable != null) {
            // Example at density 2 on a 200 px wide view: left is 100 + 28 = 128, right is 146,
            // top is 34, bottom is 52.
            int left = (getWidth() / 2) + this.alertOffset;
            int size = this.alertSize;
            int top = this.alertTop;
            int right = left + size;
            int bottom = top + size;
            Drawable drawable = this.alertDrawable;
            if (drawable != null) {
                if (drawable != null) {
                    drawable.setBounds(left, top, right, bottom);
                }
                Drawable drawable2 = this.alertDrawable;
                if (drawable2 != null) {
                    drawable2.draw(canvas);
                }
            }
        }
        // The image is drawn last, so it covers the background and the alert wherever they
        // overlap.
        super.onDraw(canvas);
    }

    public final void setAlertDrawable(Drawable drawable) {
        // Passing null removes the alert at the next draw, which invalidate schedules.
        this.alertDrawable = drawable;
        invalidate();
    }

    /**
     * Requests a redraw so the change appears right away.
     */
    public final void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
        invalidate();
    }

    public final void applyTheme() {
        // The color is reloaded and split again, so a resource change takes effect at the redraw
        // that invalidate requests.
        this.backgroundColor = getResources().getColor(R.color.color_F2F3F5);
        Paint paint = this.alertPaint;
        if (paint != null) {
            paint.setColor(ThemeColors.accentColors[0]);
        }
        this.red = Color.red(this.backgroundColor);
        this.green = Color.green(this.backgroundColor);
        this.blue = Color.blue(this.backgroundColor);
        this.alpha = Color.alpha(this.backgroundColor);
        invalidate();
    }
}
