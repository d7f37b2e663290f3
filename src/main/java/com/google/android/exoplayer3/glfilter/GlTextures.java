package com.google.android.exoplayer3.glfilter;

import android.opengl.GLES20;

import com.google.android.exoplayer2.util.GlUtil;

/**
 * Creates the plain 2D textures the filters and renderers draw into (ExoPlayer 2.14's GlUtil only
 * creates external ones).
 */
public final class GlTextures {

  private GlTextures() {}

  /** A new RGBA 2D texture, bound, with linear filtering and edges clamped. */
  public static int createTexture() {
    int[] texId = new int[1];
    GLES20.glGenTextures(1, texId, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GlUtil.checkGlError();
    return texId[0];
  }
}
