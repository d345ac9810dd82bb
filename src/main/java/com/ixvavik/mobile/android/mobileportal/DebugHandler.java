/*
 * Logging entry points whose methods return without doing anything, and both flags default to
 * false, so calling them has no effect.
 */
package com.ixvavik.mobile.android.mobileportal;

public class DebugHandler {
    public static final boolean LOG_ENABLED = false;

    public static boolean mNonFinalLogEnabled = false;

    public static void log(Object sender, String message){
    }

    public static void verbose(Object sender, String message){
    }

    public static void error(Object sender, String message, Throwable throwable){
    }
}
