/*
 * Draws a bitmap through a clamped BitmapShader into a rectangle placed by gravity inside the
 * bounds, as a round rect, a shape with only some corners rounded, or a circle. updateDestRect
 * recomputes the rectangle and the shader matrix lazily, when needsRecompute is set (at start and
 * on each bounds change), and puts the shader on the paint. draw uses the shader path unless
 * setCornerRadius removed the shader since the last recompute; in that case it falls back to a
 * plain drawBitmap. The intrinsic size is the bitmap scaled to the display density.
 */
package com.syrenor.spn.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class RoundedBitmapDrawable extends Drawable {
    final Bitmap bitmap;
    /**
     * Used as the scaling density when no Resources are given.
     */
    private int targetDensity = 160;
    private int gravity = Gravity.FILL;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader bitmapShader;
    private final Matrix shaderMatrix = new Matrix();


    // -1 rounds all corners; otherwise bits 1, 2, 4, 8 select the rounded corners
    private int cornerFlags = -1;
    private float cornerRadius;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Holds eight values, one x/y radius pair per corner, in Path order: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private float[] cornerRadii = new float[8];
    private Path clipPath = new Path();
    private boolean isCircular;
    final Rect destRect = new Rect();
    private final RectF destRectF = new RectF();
    private boolean needsRecompute = true;


    public RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        this.bitmap = bitmap;
        if (res != null) {
            targetDensity = res.getDisplayMetrics().densityDpi;
        }
        // A null bitmap gives an intrinsic size of -1 and no shader; draw then returns at once.
        if (bitmap != null) {
            computeBitmapSize();
            bitmapShader =
                    new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        } else {
            bitmapHeight = bitmapWidth = -1;
            bitmapShader = null;
        }
    }

    /**
     * Scales from the bitmap's own density to the target one: a 100 px bitmap at 160 dpi drawn at
     * 320 dpi reports 200.
     */
    private void computeBitmapSize() {
        bitmapWidth = bitmap.getScaledWidth(targetDensity);
        bitmapHeight = bitmap.getScaledHeight(targetDensity);
    }

    /**
     * Sets the filtering behavior when the bitmap is strectch to large and/or rotated
     *
     * @param filter true if the bitmap should be filtered regardless of how it is stretched or
     *               rotated.
     */
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
        invalidateSelf();
    }

    protected void applyGravity(int gravity, int outerWidth, int outerHeight,
                                Rect bounds, Rect outRect) {
        Gravity.apply(gravity, outerWidth, outerHeight, bounds, outRect, 0);
    }

    /**
     * In the circular case, the square is fitted by gravity and then shrunk to the shorter drawn
     * side. Example: 300x200 bounds with FILL give destRect 300x200; the shorter side is 200, so
     * the inset is (50, 0), the circle is 200x200 centred, and the radius is 100.
     */
    void updateDestRect() {
        if (needsRecompute) {
            if (isCircular) {
                final int minDimen = Math.min(bitmapWidth, bitmapHeight);
                applyGravity(gravity, minDimen, minDimen, getBounds(), destRect);
                final int minDrawnDimen = Math.min(destRect.width(), destRect.height());
                final int destDrawableWidth = Math.max(0, (destRect.width() - minDrawnDimen) / 2);
                final int destDrawableHeight = Math.max(0, (destRect.height() - minDrawnDimen) / 2);
                destRect.inset(destDrawableWidth, destDrawableHeight);
                cornerRadius = minDrawnDimen * 0.5f;
            } else {
                applyGravity(gravity, bitmapWidth, bitmapHeight, getBounds(), destRect);
            }

            destRectF.set(destRect);

            if (bitmapShader != null) {
                // The shader matrix maps raw bitmap pixels onto destRect: it translates to the
                // rectangle's corner, then scales by dest/bitmap size. A 100 px wide bitmap in a
                // 300 px rect is scaled by 3.
                shaderMatrix.setTranslate(destRectF.left, destRectF.top);
                shaderMatrix.preScale(destRectF.width() / bitmap.getWidth(),
                        destRectF.height() / bitmap.getHeight());
                bitmapShader.setLocalMatrix(shaderMatrix);
                paint.setShader(bitmapShader);
            }

            needsRecompute = false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            return;
        }
        updateDestRect();

        if (paint.getShader() == null) {
            canvas.drawBitmap(bitmap, null, destRect, paint);
        } else {
            // -1 rounds every corner. Otherwise the low four bits pick corners, and a value with
            // none of them set also rounds all four.
            if (cornerFlags == -1) {
                canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, paint);
            } else {
                boolean tl = (cornerFlags & 0x00000001) != 0;
                boolean tr = (cornerFlags & 0x00000002) != 0;
                boolean br = (cornerFlags & 0x00000004) != 0;
                boolean bl = (cornerFlags & 0x00000008) != 0;
                if ((tl | tr | br | bl) == false) {
                    canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, paint);
                } else {
                    // Example: flags 0x3 round the top-left and top-right corners and leave the
                    // bottom ones square.
                    clipPath.reset();
                    cornerRadii[0] = tl ? cornerRadius : 0;
                    cornerRadii[1] = tl ? cornerRadius : 0;
                    cornerRadii[2] = tr ? cornerRadius : 0;
                    cornerRadii[3] = tr ? cornerRadius : 0;
                    cornerRadii[4] = br ? cornerRadius : 0;
                    cornerRadii[5] = br ? cornerRadius : 0;
                    cornerRadii[6] = bl ? cornerRadius : 0;
                    cornerRadii[7] = bl ? cornerRadius : 0;
                    clipPath.addRoundRect(destRectF, cornerRadii, Path.Direction.CW);
                    canvas.drawPath(clipPath, paint);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only on a real change, which avoids needless redraws.
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    private void computeCornerRadius() {
        // Integer division runs before the conversion to float: min(101, 200)/2 gives 50.
        cornerRadius = Math.min(bitmapHeight, bitmapWidth) / 2;
    }

    public void setCornerRadius(float cornerRadius) {
        // An equal radius returns early and leaves isCircular and the shader as they are.
        if (this.cornerRadius == cornerRadius) {
            return;
        }
        isCircular = false;
        // A radius at or below 0.05 removes the shader, so draw uses drawBitmap until
        // updateDestRect sets it again.
        if (hasVisibleCorners(cornerRadius)) {
            paint.setShader(bitmapShader);
        } else {
            paint.setShader(null);
        }
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (isCircular) {
            computeCornerRadius();
        }
        needsRecompute = true;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public int getOpacity() {
        // OPAQUE only for a fill-gravity, non-circular bitmap without alpha, at full paint alpha
        // and with no visible corners; anything else is TRANSLUCENT.
        return (gravity == Gravity.FILL && !isCircular && bitmap != null && !bitmap.hasAlpha()
                && paint.getAlpha() >= 255 && !hasVisibleCorners(cornerRadius))
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    private static boolean hasVisibleCorners(float radius) {
        return radius > 0.05f;
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline is always a round rect with the full radius, whatever corners cornerFlags
        // selects.
        updateDestRect();
        outline.setRoundRect(destRect, getCornerRadius());
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

}
