/*
 * Declares how callers set up a video encoder (frame rate, time range, export mode, and frame and
 * thumbnail listeners), prepare it, and read its surface and frame size. getSurface is typed
 * Object, so callers must cast it.
 */
package com.google.android.exoplayer3.media.encoder;

import com.google.android.exoplayer3.compose.render.EncoderFrameListener;
import com.google.android.exoplayer3.compose.render.ThumbnailListener;
import com.google.android.exoplayer3.media.ExportMode;

public interface VideoEncoder {
    void prepare();
    void setFrameRate(int rate);
    void setTimeRange(long tStartUs, long tEndUs);
    void setExportMode(ExportMode exportMode);

    void setComposeCallback(EncoderFrameListener composeCallback);
    void setThumbnailListener(ThumbnailListener listener);

    Object getSurface();

    int getVideoWidth();
    int getVideoHeight();
}
