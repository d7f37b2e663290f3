/*
 * Typed read and write helpers over private SharedPreferences files; the down_data methods fix the
 * file name to "down_data". The value's Java type picks the editor setter in savePref. The default
 * value's type picks the getter in getPref, so a key must be read with a default of the same type
 * it was written as.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static void saveDownData(Context context, String key, Object value) {
        savePref(context, "down_data", key, value);
    }

    public static void savePref(Context context, String name, String key, Object value) {
        // A null context or value writes nothing.
        if (context == null || value == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, such as a Double, is stored as its toString text: saving 3.5d under
            // "k" stores "3.5", which can only be read back with a String default.
            editor.putString(key, value.toString());
        }
        editor.apply();
        editor.commit();
    }

    public static Object getDownData(Context context, String key, Object defaultValue) {
        return getPref(context, "down_data", key, defaultValue);
    }


    public static Object getPref(Context context, String name, String key, Object defaultValue) {
        // Only String, Integer, Boolean, Float and Long defaults are handled; a null default or
        // one of any other type yields null without reading.
        boolean isString = defaultValue instanceof String;
        Object result;
        if (isString) {
            result = defaultValue;
        } else if (defaultValue instanceof Integer) {
            result = defaultValue;
        } else if (defaultValue instanceof Boolean) {
            result = defaultValue;
        } else if (defaultValue instanceof Float) {
            result = defaultValue;
        } else if (defaultValue instanceof Long) {
            result = defaultValue;
        } else {
            result = null;
        }

        if (context == null) {
            return result;
        }
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (preferences == null) {
            return result;
        }
        if (isString) {
            // SharedPreferences throws ClassCastException when the stored value has a different
            // type, for example when a key stored as a String is read with an Integer default.
            return preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        return null;

    }

}
