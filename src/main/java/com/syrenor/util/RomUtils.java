/*
 * Detects device ROMs from build properties: MIUI when Build.HOST contains lowercase 'miui', and
 * Meizu when Build.BRAND equals 'MEIZU' ignoring case.
 */
package com.syrenor.util;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RomUtils {
    public static final RomUtils instance = new RomUtils();

    private RomUtils() {
    }

    public final boolean isMiui() {
        String host = Build.HOST;
        Intrinsics.checkNotNullExpressionValue(host, "Build.HOST");
        return StringsKt.contains(host, "miui", false);
    }

    public final boolean isMeizu() {
        return StringsKt.equals(Build.BRAND, "MEIZU", true);
    }

}
