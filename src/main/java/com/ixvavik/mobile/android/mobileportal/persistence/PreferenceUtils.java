package com.ixvavik.mobile.android.mobileportal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvavik.mobile.android.mobileportal.Constants;

/**
 * Static helpers over the app's one private preferences file,
 * {@link Constants#SHARED_PREFERENCE_NAME}.
 */
public class PreferenceUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a string value.
     *
     * @param context any context
     * @param key     the preference key
     * @param value   the value
     */
    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Reads a string value.
     *
     * @param context      any context
     * @param key          the preference key
     * @param defaultValue returned when the key is absent
     * @return the stored value or defaultValue
     */
    public static String loadString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * Stores a long value.
     *
     * @param context any context
     * @param key     the preference key
     * @param value   the value
     */
    public static void saveLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Reads a long value.
     *
     * @param context      any context
     * @param key          the preference key
     * @param defaultValue returned when the key is absent
     * @return the stored value or defaultValue
     */
    public static long loadLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    /**
     * Stores a boolean value.
     *
     * @param context any context
     * @param key     the preference key
     * @param value   the value
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Reads a boolean value.
     *
     * @param context      any context
     * @param key          the preference key
     * @param defaultValue returned when the key is absent
     * @return the stored value or defaultValue
     */
    public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * @param context any context
     * @param key     the preference key
     * @return true if a value is stored under the key
     */
    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Removes the value stored under the key.
     *
     * @param context any context
     * @param key     the preference key
     */
    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Removes every stored value.
     *
     * @param context any context
     */
    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
