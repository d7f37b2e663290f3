/*
 * Reads a string extra from an Intent, returning null instead of passing on any Throwable raised
 * while reading it; a null intent or name still throws through the Kotlin parameter checks.
 */
package com.syrenor.util;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class IntentUtils {
    public static final IntentUtils instance = new IntentUtils();

    private IntentUtils() {
    }

    public final String getStringExtra (Intent intent, String name) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Intrinsics.checkNotNullParameter(name, "name");

        String s = null;
        try {
            s = intent.getStringExtra(name);
        } catch (Throwable e) {
        }
        return s;
    }
}
