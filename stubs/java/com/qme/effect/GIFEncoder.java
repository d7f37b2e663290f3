// Stand-in for com.qme.effect.GIFEncoder, the native GIF encoder of the effect library (libeffect),
// which can't be had here. A plain stand-in: it takes the frames the project's GifComposeRender
// adds and encodes nothing; EffectLibrary.isAvailable() stays false, as the native library is absent.
package com.qme.effect;

import android.graphics.Bitmap;

public class GIFEncoder {

  private final String outputFile;
  private final int width;
  private final int height;
  private int frameCount;
  private boolean finished;

  public GIFEncoder(String outputFile, int width, int height) {
    this.outputFile = outputFile;
    this.width = width;
    this.height = height;
  }

  public void addFrame(Bitmap frame, int delayMs) {
    if (!finished && frame != null) {
      frameCount++;
    }
  }

  public void finish() {
    finished = true;
  }

  public void destroy() {
    frameCount = 0;
  }
}
