package com.google.android.exoplayer3.c.b.b;

import android.graphics.Bitmap;

public interface f {
    /**
     * Receives a captured frame and the millisecond time it belongs to.
     */
    void b(Bitmap thumbnail, int timeMs);
}
