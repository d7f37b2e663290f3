package com.google.android.exoplayer3.media.gl.render;

/**
 * Draws the frames an offscreen video surface hands on: the input size, each frame's external
 * texture with its time and transform, and a frame skipped before any size is known.
 */
public interface RenderProcessor {

  void setSurfaceSize(int width, int height);

  void renderFrame(int textureId, long timestampUs, float[] texMatrix);

  void requestThumbnail(long tick);

  void setRangeListener(RangeListener listener);

  void release();
}
