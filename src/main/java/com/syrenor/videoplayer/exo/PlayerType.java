package com.syrenor.videoplayer.exo;

/** What the cut screen exports: an MP4 clip or a GIF. */
public enum PlayerType {
    VIDEO,
    GIF
}
