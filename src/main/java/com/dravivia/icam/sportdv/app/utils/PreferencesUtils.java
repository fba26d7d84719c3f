/*
 * Static get/save pairs over one private SharedPreferences file, with one overload per stored
 * type. Every save commits synchronously on the calling thread, so calls made on the main thread
 * wait for the disk write.
 */
package com.dravivia.icam.sportdv.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store: the same "config" SharedPreferences file as common.ConfigPrefs.
 */
public class PreferencesUtils {

    /**
     * Changing this name would leave every value stored so far behind in the old file.
     */
    private static final String PREFS_NAME = "config";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The String, int and boolean getters throw ClassCastException if the key holds another type.
     */
    public static String getValue(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static int getValue(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static long getValue(Context context, String key, long defValue) {
        // LAST_RECORD_TIME is reset with an int 0 and set with a long, so accept either
        Object value = getPrefs(context).getAll().get(key);
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public static void saveValue(Context context, String key, String value) {
        // commit's boolean result is not returned, so a failed write goes unreported to the
        // caller.
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void saveValue(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static void saveValue(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void saveValue(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }
}
