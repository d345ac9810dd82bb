/*
 * Stand-in for the licence call of the LibMedia library (fr.maxcom.libmedia), an outside
 * media library that no package registry serves. This is NOT the real library: allow()
 * grants nothing and makes no key, so isGranted() stays false.
 */
package fr.maxcom.libmedia;

import android.content.Context;

/**
 * The media library's licence call.
 */
public final class Licensing {
    private static volatile boolean sGranted;

    private Licensing() {
    }

    /**
     * Called by the app before using the media classes. Does nothing here.
     *
     * @param context the application context
     */
    public static void allow(Context context) {
    }

    /**
     * @return whether a licence was granted; never, here
     */
    public static boolean isGranted() {
        return sGranted;
    }
}
