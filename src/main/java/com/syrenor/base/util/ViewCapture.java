package com.syrenor.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws views into one bitmap, as the tab switcher's preview of a page.
 */
public final class ViewCapture {
    private ViewCapture() {
    }

    /**
     * Draws the views into a width x height area scaled by scale. left and top shift the drawing
     * when not negative; clipBottom, when positive, leaves that many pixels at the bottom out.
     * Null when the area is empty or no bitmap can be had.
     */
    public static Bitmap captureViews(int width, int height, int left, int top, int clipBottom, float scale, View[] views) {
        int h = clipBottom > 0 ? height - clipBottom : height;
        int bw = (int) (width * scale);
        int bh = (int) (h * scale);
        if (bw <= 0 || bh <= 0) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.clipRect(0, 0, width, h);
        canvas.translate(left > 0 ? -left : 0, top > 0 ? -top : 0);
        for (View view : views) {
            if (view != null) {
                view.draw(canvas);
            }
        }
        return bitmap;
    }
}
