/*
 * Owns an EGL display connection and an OpenGL ES 2 context, optionally sharing textures with
 * another context, and wraps the EGL calls a window surface needs: creating it, making it current,
 * timestamping, swapping and destroying it. The constructor throws if any step fails; release
 * destroys the context and resets the fields.
 */
package com.google.android.exoplayer3.media.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display and an OpenGL ES 2 context sharing textures with sharedContext. Flag 1 asks for a
 * config that a MediaCodec input surface can take (EGL_RECORDABLE_ANDROID).
 */
public final class EglCore {

  public static final int FLAG_RECORDABLE = 1;
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
  private EGLContext context = EGL14.EGL_NO_CONTEXT;
  private EGLConfig config;

  public EglCore(EGLContext sharedContext, int flags) {
    // A null shared context yields a context that shares nothing.
    if (sharedContext == null) {
      sharedContext = EGL14.EGL_NO_CONTEXT;
    }
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (display == EGL14.EGL_NO_DISPLAY) {
      throw new RuntimeException("unable to get EGL14 display");
    }
    int[] version = new int[2];
    // The major version goes to index 0 and the minor to index 1 of one array.
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
      display = EGL14.EGL_NO_DISPLAY;
      throw new RuntimeException("unable to initialize EGL14");
    }
    // Both lists ask for 8-bit RGBA and ES 2 rendering; with FLAG_RECORDABLE the config must also
    // suit a MediaCodec input surface.
    int[] attribList = (flags & FLAG_RECORDABLE) != 0
        ? new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}
        : new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE};
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // Only the first matching config is taken; finding none fails construction.
    if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, 1, numConfigs, 0)
        || numConfigs[0] == 0) {
      throw new RuntimeException("unable to find a suitable EGLConfig");
    }
    config = configs[0];
    int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
    if (context == null || context == EGL14.EGL_NO_CONTEXT) {
      throw new RuntimeException("eglCreateContext failed");
    }
  }

  EGLSurface createWindowSurface(Surface surface) {
    int[] surfaceAttribs = {EGL14.EGL_NONE};
    EGLSurface eglSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
    if (eglSurface == null) {
      throw new RuntimeException("surface was null");
    }
    return eglSurface;
  }

  /**
   * The same surface serves for drawing and reading.
   */
  void makeCurrent(EGLSurface surface) {
    if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  void makeNothingCurrent() {
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_CONTEXT);
  }

  /**
   * Sets the timestamp, in nanoseconds, that the next swap passes to the surface's consumer.
   */
  void setPresentationTime(EGLSurface surface, long nsecs) {
    EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
  }

  boolean swapBuffers(EGLSurface surface) {
    return EGL14.eglSwapBuffers(display, surface);
  }

  void releaseSurface(EGLSurface surface) {
    EGL14.eglDestroySurface(display, surface);
  }

  /**
   * A second call skips eglDestroyContext, since display has already been reset.
   */
  public void release() {
    if (display != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglDestroyContext(display, context);
    }
    display = EGL14.EGL_NO_DISPLAY;
    context = EGL14.EGL_NO_CONTEXT;
    config = null;
  }
}
