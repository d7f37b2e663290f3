/*
 * Wraps SharedPreferences so that a value of any common primitive type can be stored or read with
 * one call. The type of the value being written, or of the default being read, picks the matching
 * typed setter or getter. The two-argument forms use the default file qme_data. A key must be read
 * with a default of the same type it was written with.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil
{

    public static final String KEY_DEFAULT_FILE = "qme_data";

    public static void putValue(Context context, String key, Object value)
    {
        putValueToFile(context, KEY_DEFAULT_FILE, key, value);
    }

    public static void putValueToFile(Context context, String fileName, String key, Object value)
    {
        // A null context or null value writes nothing, so a key cannot be cleared through this
        // method.
        if (null == context || null == value)
        {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String)
        {
            editor.putString(key, (String) value);
        }
        else if (value instanceof Integer)
        {
            editor.putInt(key, (Integer) value);
        }
        else if (value instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Float)
        {
            editor.putFloat(key, (Float) value);
        }
        else if (value instanceof Long)
        {
            editor.putLong(key, (Long) value);
        }
        else
        {
            // Any other type is stored as its toString text, so it can be read back only with a
            // String default.
            editor.putString(key, value.toString());
        }
        // apply queues the write asynchronously, and commit then writes it synchronously before
        // returning.
        editor.apply();
        editor.commit();
    }

    public static Object getValue(Context context, String key, Object defaultValue)
    {
        return getValueFromFile(context, KEY_DEFAULT_FILE, key, defaultValue);
    }

    public static Object getValueFromFile(Context context, String fileName, String key, Object defaultValue)
    {
        // The default's type decides the type of the result; a default of any other type, or null,
        // makes the method return null.
        Object v = null;
        if (defaultValue instanceof String)
        {
            v = (String) defaultValue;
        }
        else if (defaultValue instanceof Integer)
        {
            v = (Integer) defaultValue;
        }
        else if (defaultValue instanceof Boolean)
        {
            v = (Boolean) defaultValue;
        }
        else if (defaultValue instanceof Float)
        {
            v = (Float) defaultValue;
        }
        else if (defaultValue instanceof Long)
        {
            v = (Long) defaultValue;
        }

        // Without a context, the default is returned as it is.
        if (null == context)
        {
            return v;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (null == sharedPreferences)
        {
            return v;
        }

        // SharedPreferences throws ClassCastException if the key holds a value of a different type
        // from the default.
        if (defaultValue instanceof String)
        {
            v = sharedPreferences.getString(key, (String) defaultValue);
        }
        else if (defaultValue instanceof Integer)
        {
            v = sharedPreferences.getInt(key, (Integer) defaultValue);
        }
        else if (defaultValue instanceof Boolean)
        {
            v = sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        }
        else if (defaultValue instanceof Float)
        {
            v = sharedPreferences.getFloat(key, (Float) defaultValue);
        }
        else if (defaultValue instanceof Long)
        {
            v = sharedPreferences.getLong(key, (Long) defaultValue);
        }
        return v;
    }

}
