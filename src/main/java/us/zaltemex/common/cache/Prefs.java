/*
 * Static key-value helpers over a multi-process MMKV store. Each put encodes the value under the
 * key and returns MMKV's success flag. Each get decodes the value, using either an explicit
 * default or MMKV's own default. Stores holds three named MMKV instances created when Stores is
 * first used, and the helpers here all read and write store.
 */
package us.zaltemex.common.cache;

import com.tencent.mmkv.MMKV;

public class Prefs {
    public static boolean putString(String key, String value) {
        return Stores.store.encode(key, value);
    }

    public static String getString(String key) {
        // A missing key gives "" here rather than null.
        return Stores.store.decodeString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return Stores.store.decodeString(key, defaultValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        return Stores.store.encode(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Stores.store.decodeBool(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        // Without an explicit default, MMKV returns false for a missing boolean and 0 for a
        // missing number.
        return Stores.store.decodeBool(key);
    }


    public static boolean putLong(String key, long value) {
        return Stores.store.encode(key, value);
    }

    public static long getLong(String key, long defaultValue) {
        return Stores.store.decodeLong(key, defaultValue);
    }

    public static long getLong(String key) {
        return Stores.store.decodeLong(key);
    }

    public static boolean putInt(String key, int value) {
        return Stores.store.encode(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return Stores.store.decodeInt(key, defaultValue);
    }

    public static int getInt(String key) {
        return Stores.store.decodeInt(key);
    }

    static class Stores {
        /**
         * MMKV must be initialized before Stores is first touched, since these instances are
         * created when it loads.
         */
        private static final MMKV store = MMKV.mmkvWithID("BigFoot", MMKV.MULTI_PROCESS_MODE);
        private static final MMKV abTestStore = MMKV.mmkvWithID("BigFoot_ab", MMKV.MULTI_PROCESS_MODE);
        private static final MMKV reminderStore = MMKV.mmkvWithID("BigFoot_Strong_Reminder", MMKV.MULTI_PROCESS_MODE);
    }
}
