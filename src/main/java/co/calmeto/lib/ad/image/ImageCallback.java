package co.calmeto.lib.ad.image;

/**
 * Passed to loadBitmap and kept by BitmapTarget as its callback.
 */
public interface ImageCallback {
}
