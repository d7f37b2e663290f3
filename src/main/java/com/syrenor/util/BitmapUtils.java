package com.syrenor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.syrenor.base.util.ViewCapture;

/**
 * Bitmap helpers of the browser: favicons decoded from and scaled for the database, page
 * thumbnails drawn from views for the tab switcher.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Null when the bytes are no image or memory runs out. */
    public static Bitmap decodeByteArray(byte[] bytes, int offset, int length) {
        try {
            return BitmapFactory.decodeByteArray(bytes, offset, length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least
     * maxWidth x maxHeight, e.g. a 96x96 icon with 20x20 is read at 48x48.
     */
    public static Bitmap decodeBitmap(byte[] bytes, int offset, int length, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, offset, length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decodeByteArray(bytes, offset, length, options);
    }

    private static Bitmap decodeByteArray(byte[] bytes, int offset, int length, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeByteArray(bytes, offset, length, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The view as it is drawn now, at full size; null when it has no size yet. */
    public static Bitmap captureView(View view) {
        return captureViews(view.getWidth(), view.getHeight(), -1, -1, -1, 1f, view);
    }

    public static Bitmap captureViews(int width, int height, int left, int top, int clipBottom, float scale, View... views) {
        return ViewCapture.captureViews(width, height, left, top, clipBottom, scale, views);
    }
}
