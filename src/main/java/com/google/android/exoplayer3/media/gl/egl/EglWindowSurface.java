/*
 * Wraps one EGL window surface created by an EglCore on a given Surface: bindSurface makes it
 * current in that core's context, setPresentationTime stamps the frame, and unbindSurface swaps it
 * out to the Surface's consumer.
 */
package com.google.android.exoplayer3.media.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface (a view's or a MediaCodec input surface). bindSurface makes it
 * current, unbindSurface shows the drawn frame.
 */
public final class EglWindowSurface {

  private final EglCore eglCore;
  private Surface surface;
  private final boolean releaseSurface;
  private EGLSurface eglSurface;

  public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    this.eglCore = eglCore;
    this.surface = surface;
    this.releaseSurface = releaseSurface;
    this.eglSurface = eglCore.createWindowSurface(surface);
  }

  public void bindSurface() {
    eglCore.makeCurrent(eglSurface);
  }

  public void setPresentationTime(long nsecs) {
    eglCore.setPresentationTime(eglSurface, nsecs);
  }

  public void unbindSurface() {
    eglCore.swapBuffers(eglSurface);
  }

  /**
   * The EGL surface is destroyed once; the Surface itself is released only when the constructor
   * was told to own it.
   */
  public void release() {
    if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
      eglCore.releaseSurface(eglSurface);
      eglSurface = EGL14.EGL_NO_SURFACE;
    }
    if (surface != null) {
      if (releaseSurface) {
        surface.release();
      }
      surface = null;
    }
  }
}
