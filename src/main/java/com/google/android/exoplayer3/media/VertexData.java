package com.google.android.exoplayer3.media;

/**
 * The full-screen quad drawn as a triangle strip: positions (x, y, z) and the texture coordinates
 * (s, t) of the same four corners. The texture's t axis runs down, so bottom is 1 and top is 0.
 */
public final class VertexData {

  public static final float[] POSITIONS = {
      -1f, -1f, 0f,
      1f, -1f, 0f,
      -1f, 1f, 0f,
      1f, 1f, 0f,
  };

  public static final float[] TEX_COORDS = {
      0f, 1f,
      1f, 1f,
      0f, 0f,
      1f, 0f,
  };

  private VertexData() {}
}
