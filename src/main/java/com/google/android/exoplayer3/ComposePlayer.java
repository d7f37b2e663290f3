package com.google.android.exoplayer3;

import com.google.android.exoplayer3.media.encoder.EncodeResult;
import com.google.android.exoplayer3.media.encoder.FrameSink;

/**
 * A player that takes part in an export: it is told when recording starts or stops and which
 * encoder surface (or frame lock) the frames go to.
 */
public interface ComposePlayer {

  void setEncodeResult(EncodeResult result);

  /** The sink that gets the decoded audio while recording; null stops it. */
  void setFrameSink(FrameSink sink);
}
