package co.calmeto.lib.ad.image;

import android.graphics.Bitmap;

/**
 * Passed to loadBitmap and kept by BitmapTarget as its callback. bitmap is null when the load
 * failed.
 */
public interface ImageCallback {
    void onLoadComplete(String uri, String priority, Bitmap bitmap);
}
