package com.google.android.exoplayer3.compose.render;

/** Receives each rendered (filtered) frame of the export range as a texture and its time. */
public interface EncoderFrameListener {

  void onFrameRendered(int textureId, long presentationTimeUs);
}
