/*
 * Owns one framebuffer object whose color attachment is an RGBA texture of fixed size, which
 * FilterChain uses as each filter's output. The constructor allocates both and must run with a GL
 * context current. bind redirects drawing into the texture at the buffer's size, unbind returns to
 * the default framebuffer, and getTextureId gives the result for the next pass to sample. The size
 * cannot change, so resizing means releasing the buffer and building a new one.
 */
package com.google.android.exoplayer3.glfilter;

import android.opengl.GLES20;

import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.Log;

public class RenderBuffer {
  private int[] textureIds;
  private int[] framebufferIds;

  private int width = 0, height = 0;

  public RenderBuffer(int width, int height) {
    Log.d("RenderBuffer", String.format("create RenderBuffer w:%d, h:%d", width, height));
    textureIds = new int[1];
    framebufferIds = new int[1];
    this.width = width;
    this.height = height;

    // Color texture that receives the rendered output.
    textureIds[0] = GlTextures.createTexture();
    // Passing null allocates storage for the texture without uploading any pixels.
    GLES20.glTexImage2D(
        GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    GlUtil.checkGlError();

    GLES20.glGenFramebuffers(1, framebufferIds, 0);
    GlUtil.checkGlError();
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
    GlUtil.checkGlError();
    // Attach the texture as the framebuffer's color buffer.
    GLES20.glFramebufferTexture2D(
        GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureIds[0], 0);
    GlUtil.checkGlError();
    // Binding framebuffer 0 again leaves the default framebuffer current once the constructor
    // returns.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  public int getTextureId() {
    return textureIds[0];
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void bind() {
    // The viewport must match the texture size, or the draw would cover only part of the texture
    // or fall outside it.
    GLES20.glViewport(0, 0, width, height);
    GlUtil.checkGlError();

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
    GlUtil.checkGlError();
  }

  public void unbind() {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GlUtil.checkGlError();
  }

  public void release() {
    GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
    GlUtil.checkGlError();
    GLES20.glDeleteTextures(1, textureIds, 0);
    GlUtil.checkGlError();
  }
}
