package com.syrenor.util;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
        Intrinsics.checkNotNullExpressionValue(str, "Build.HOST");
        return StringsKt.contains(str, "miui", false);
    }

    public final boolean isMeizu() {
        return StringsKt.equals(Build.BRAND, "MEIZU", true);
    }

}
