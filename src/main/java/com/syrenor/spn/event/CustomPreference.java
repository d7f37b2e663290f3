/*
 * Keeps free-form string settings in a private preferences file named cust_pref, separate from the
 * default file that AppPreferences uses, and opens it once when the class loads. putString writes
 * through applyEditor, and getString hands back defValue for absent entries.
 */
package com.syrenor.spn.event;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.process.AppContextHolder;

public final class CustomPreference {

    public static final CustomPreference INSTANCE = new CustomPreference();
    private static final String TAG = "CustomPreference";

    private static final SharedPreferences prefs
            = AppContextHolder.getAppContext().getSharedPreferences("cust_pref", Context.MODE_PRIVATE);

    private CustomPreference() {
    }

    public static boolean applyEditor(SharedPreferences.Editor editor) {
        Intrinsics.checkParameterIsNotNull(editor, "editor");

        // The write is asynchronous: the in-memory value is visible at once, and the disk write
        // follows later.
        editor.apply();

        return true;
    }

    public static String getString(String key, String defValue) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(defValue, "defValue");
        String value = prefs.getString(key, defValue);
        // The value is null here only if a null was stored for key, which putString's non-null
        // check rules out; that case also yields defValue.
        return value == null ? defValue : value;
    }

    /**
     * Returns the instance so puts can be chained.
     */
    public static CustomPreference putString(String key, String value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");

        // Each call opens and applies its own editor, so chained puts are separate writes, not one
        // batch.
        SharedPreferences.Editor editor = prefs.edit().putString(key, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "editor");
        applyEditor(editor);
        return INSTANCE;
    }

}
