/*
 * Maps type 0 to Mp4ComposeRender and type 1 to GifComposeRender. Any other type returns null.
 */
package com.google.android.exoplayer3.compose.render;

public class RenderFactory {

  public static ComposeRender createRender(int type) {

    if (type == 0) {
      return new Mp4ComposeRender();
    } else if (type == 1) {
      return new GifComposeRender();
    }
    return null;
  }
}
