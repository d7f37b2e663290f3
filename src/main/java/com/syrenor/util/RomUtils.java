package com.syrenor.util;

import android.os.Build;

/**
 * Stateless checks on Build values. Callers use the shared instance, since the constructor is
 * private.
 */
public final class RomUtils {
    public static final RomUtils instance = new RomUtils();

    private RomUtils() {
    }

    public final boolean isMiui() {
        String str = Build.HOST;
        b.f.b.k.i(str, "Build.HOST");
        return b.l.g.a((CharSequence) str, (CharSequence) "miui", false, 2, (Object) null);
    }

    public final boolean isMeizu() {
        return b.l.g.g(Build.BRAND, "MEIZU", true);
    }

}
