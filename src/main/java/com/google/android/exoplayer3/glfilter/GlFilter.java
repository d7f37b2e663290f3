/*
 * Base for single-pass shader filters that draw a full-screen quad. Each subclass builds its
 * shader sources in createProgram, which must call initProgram, and sets its uniform values in
 * applyUniforms. draw compiles the program once, makes it current, applies the uniforms, draws
 * four vertices and unbinds the 2D texture. The width and height default to 1280 by 720, aniRatio
 * defaults to 0 and viewRotation defaults to -1, until the setters change them.
 */
package com.google.android.exoplayer3.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.google.android.exoplayer3.media.VertexData;
import com.google.android.exoplayer2.util.GlUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GlFilter {
  private Context context;
  protected GlUtil.Attribute[] attributes;
  protected GlUtil.Uniform[] uniforms;
  protected int programId = GLES20.GL_NONE;
  protected boolean initialized = false;
  private AtomicBoolean enabled = new AtomicBoolean(false);
  protected int width = 1280;
  protected int height = 720;
  protected float aniRatio = 0.0f;
  protected float viewRotation = -1.0f;

  public GlFilter(Context context) {
    this.context = context;
  }

  /**
   * Attributes named a_position get three components per vertex and a_texcoord gets two, both from
   * VertexData. Any other attribute name is left without a buffer.
   */
  protected void initProgram(String vertexShaderSource, String fragmentShaderSource) {
    programId = GlUtil.compileProgram(vertexShaderSource, fragmentShaderSource);

    GlUtil.Attribute[] vertexAttrs = GlUtil.getAttributes(programId);
    GlUtil.Uniform[] fragmentUniforms = GlUtil.getUniforms(programId);
    for (GlUtil.Attribute attribute : vertexAttrs) {
      if (attribute.name.equals("a_position")) {
        attribute.setBuffer(VertexData.POSITIONS, 3);
      } else if (attribute.name.equals("a_texcoord")) {
        attribute.setBuffer(VertexData.TEX_COORDS, 2);
      }
    }

    this.attributes = vertexAttrs;
    this.uniforms = fragmentUniforms;
  }

  protected void release() {
    if (programId != GLES20.GL_NONE) GLES20.glDeleteProgram(programId);
  }

  protected abstract void createProgram();

  protected abstract void applyUniforms(int videoTextureId);

  protected void draw(int videoTextureId) {
    // The program is built lazily on the first draw, when a GL context is current.
    if (!initialized) {
      createProgram();
      initialized = true;
    }

    GLES20.glUseProgram(programId);
    GlUtil.checkGlError();

    applyUniforms(videoTextureId);
    // Four vertices drawn as a triangle strip make the quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GlUtil.checkGlError();

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  /**
   * Turning the filter off also sets aniRatio to 0, so the ColorAdjustFilter and SharpenFilter
   * shaders pass every pixel with a horizontal coordinate above 0 through unchanged.
   */
  public void setEnabled(boolean enable) {
    this.enabled.set(enable);
    if (!this.enabled.get()) {
      this.aniRatio = 0.0f;
    }
  }

  public boolean isEnabled() {
    return this.enabled.get();
  }

  public abstract void setSize(int width, int height);

  public abstract void setAniRatio(float aniRatio);

  public abstract void setViewRotation(float viewRotation);
}
