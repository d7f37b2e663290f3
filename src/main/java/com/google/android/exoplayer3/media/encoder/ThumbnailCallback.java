package com.google.android.exoplayer3.media.encoder;

import android.graphics.Bitmap;

/**
 * Receives the thumbnails of a thumbnail run, one per requested time.
 */
public interface ThumbnailCallback {

    void onThumbnail(Bitmap thumbnail, long timeMs);
}
