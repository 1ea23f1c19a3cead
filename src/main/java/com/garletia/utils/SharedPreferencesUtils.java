/*
 * Typed get and set helpers over a single private SharedPreferences file, so all keys share one
 * namespace. Getters return defaultValue when the key is absent. Setters use apply(), which
 * updates the in-memory values at once and writes to disk asynchronously, so a read right after a
 * set already sees the new value. Reading a key with a type other than the one it was stored with
 * throws ClassCastException.
 */
package com.garletia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * Name of the preferences file, not a key inside it.
     */
    private static final String SHARE_DATA_KEY = "share_data";

    public static String getString(Context context, String key, String defaultValue) {

        return context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {

        return context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {

        return context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {

        return context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setString(Context context, String key, String value) {

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setLong(Context context, String key, long value) {

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
