/*
 * Stand-in for Crashlytics (com.crashlytics.android), an outside crash-reporting service
 * that no package registry serves. This is NOT the real library: it writes the keys, user
 * name and log lines to android.util.Log; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash-report keys and breadcrumbs, written to the log.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * Sets a string key shown with a crash report.
     *
     * @param key   the key
     * @param value the value
     */
    public static void setString(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    /**
     * Sets a boolean key shown with a crash report.
     *
     * @param key   the key
     * @param value the value
     */
    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    /**
     * Sets the user name shown with a crash report.
     *
     * @param name the user name
     */
    public static void setUserName(String name) {
        Log.d(TAG, "user " + name);
    }

    /**
     * Adds a line to the breadcrumbs of a crash report.
     *
     * @param message the line
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
