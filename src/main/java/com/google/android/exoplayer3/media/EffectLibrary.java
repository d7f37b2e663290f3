/*
 * Registers this module's name with ExoPlayer's library info when the class loads, and reports
 * whether the native library named "effect" can be loaded through LibraryLoader.
 */
package com.google.android.exoplayer3.media;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.util.LibraryLoader;

public class EffectLibrary {
    static {
        ExoPlayerLibraryInfo.registerModule("com.qme.effect");
    }

    private static final LibraryLoader effectLibrary =
            new LibraryLoader("effect");

    public static boolean isAvailable() {
        return effectLibrary.isAvailable();
    }

}
