package com.syrenor.util;

import android.content.Intent;

public final class IntentUtils {
    public static final IntentUtils instance = new IntentUtils();

    private IntentUtils() {
    }

    /**
     * Returns null both when the extra is absent and when reading it throws anything.
     */
    public final String getStringExtra (Intent intent, String name) {
        b.f.b.k.k(intent, "intent");
        b.f.b.k.k(name, "name");

        String s = null;
        try {
            s = intent.getStringExtra(name);
        } catch (Throwable e) {
        }
        return s;
    }
}
