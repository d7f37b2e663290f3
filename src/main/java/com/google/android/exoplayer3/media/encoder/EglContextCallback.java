/*
 * Callback that receives a newly created EGLContext and presentation timestamps.
 */
package com.google.android.exoplayer3.media.encoder;

import android.opengl.EGLContext;

public interface EglContextCallback {

    void onEglContextCreated(EGLContext eglContext);

    void onPresentationTime(long presentationTimeUs);

}
