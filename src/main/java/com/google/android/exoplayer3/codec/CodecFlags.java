/*
 * Maps a track type and an encoding to an int flag value: fixed constants for some types, a PCM
 * encoding lookup for others, and zero for the rest.
 */
package com.google.android.exoplayer3.codec;

import com.google.android.exoplayer2.util.Util;

public final class CodecFlags {

    public static int flagsFor(int trackType, int encoding) {
    switch (trackType) {
    case 6:
      return 536870912;
    case 3:
      return (encoding == 32) ? 4 : 0;
    case 65534:
    case 1:
      return Util.getPcmEncoding(encoding);
    case 7:
      return 268435456;
    default:
      return 0;
    }
  }
}
