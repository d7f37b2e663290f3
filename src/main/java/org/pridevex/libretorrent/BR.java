/*
 * Integer ids keyed by name, which code uses instead of the names themselves. The 43 values cover
 * 0 to 42 with no gap, so the next free value is 43.
 */
package org.pridevex.libretorrent;

/**
 * The values are not in declaration order. Each must stay unique, because two constants sharing a value could not be told apart by code that switches on
 * them.
 */
public class BR {
  /**
   * Each bindingIdN constant holds N; the named constants fill the values left between them.
   */
  public static final int bindingId1 = 1;
  public static final int bindingId14 = 14;
  public static final int bindingId15 = 15;
  public static final int bindingId16 = 16;
  public static final int bindingId17 = 17;
  public static final int bindingId18 = 18;
  public static final int bindingId19 = 19;
  public static final int bindingId31 = 31;
  public static final int comments = 5;
  public static final int filter = 12;
  public static final int bindingId27 = 27;
  public static final int bindingId28 = 28;
  public static final int bindingId29 = 29;
  public static final int bindingId30 = 30;
  public static final int bindingId32 = 32;
  public static final int bindingId33 = 33;
  public static final int bindingId34 = 34;
  public static final int bindingId35 = 35;
  public static final int bindingId36 = 36;
  public static final int bindingId37 = 37;
  public static final int bindingId38 = 38;
  public static final int bindingId41 = 41;
  public static final int bindingId42 = 42;
  /**
   * Zero is the lowest value and is not reused by any other constant.
   */
  public static final int _all = 0;
  public static final int bindingId3 = 3;
  public static final int bindingId6 = 6;
  public static final int bindingId7 = 7;
  public static final int bindingId11 = 11;
  public static final int bindingId13 = 13;
  public static final int bindingId20 = 20;
  public static final int bindingId22 = 22;
  public static final int bindingId23 = 23;
  public static final int bindingId24 = 24;
  /**
   * Named constants are interleaved among the numbered ones, so check the whole class before
   * picking a value for a new one.
   */
  public static final int name = 21;
  public static final int url = 39;
  public static final int viewModel = 40;
  public static final int torrentInfo = 2;
  public static final int advancedTorrentInfo = 4;
  public static final int torrentMetaInfo = 8;
  public static final int torrent = 9;
  public static final int statusText = 10;
  public static final int freeSpace = 25;
  public static final int sequentialDownload = 26;
}
