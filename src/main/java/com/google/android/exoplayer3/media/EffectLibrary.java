package com.google.android.exoplayer3.media;

import com.google.android.exoplayer3.LibraryInfo;
import com.google.android.exoplayer3.util.LibraryLoader;

public class EffectLibrary {
    static {
        // Runs once when the class loads, before effectLibrary is constructed.
        LibraryInfo.registerModule("com.qme.effect");
    }

    private static final LibraryLoader effectLibrary =
            new LibraryLoader("effect");

    public static boolean isAvailable() {
        return effectLibrary.isAvailable();
    }

}
