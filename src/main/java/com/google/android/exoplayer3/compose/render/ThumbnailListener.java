package com.google.android.exoplayer3.compose.render;

import android.graphics.Bitmap;

public interface ThumbnailListener {
    /**
     * Receives a captured frame and the millisecond time it belongs to.
     */
    void onThumbnailGet(Bitmap thumbnail, int timeMs);
}
