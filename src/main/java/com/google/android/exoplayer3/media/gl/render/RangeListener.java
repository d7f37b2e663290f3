package com.google.android.exoplayer3.media.gl.render;

/** Told when a new time range is set, so frame times queued before it are dropped. */
public interface RangeListener {

  void onRangeSet();
}
