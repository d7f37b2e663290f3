package com.sysatro.cache

/** Orientation read from EXIF: clockwise rotation in degrees and whether to mirror horizontally. */
data class ExifOptions(val rotation: Int, val isFlipHorizontal: Boolean)
