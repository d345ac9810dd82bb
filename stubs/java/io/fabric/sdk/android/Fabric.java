/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), an outside crash-reporting library
 * that no package registry serves. This is NOT the real library: with() starts nothing;
 * nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the app's kits. Nothing leaves the device.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Starts the given kits (here: nothing to start).
     *
     * @param context the application context
     * @param kits    the kits to start
     * @return an instance
     */
    public static Fabric with(Context context, Kit... kits) {
        Log.d(TAG, "with " + kits.length + " kit(s) (local stand-in, nothing is sent)");
        return new Fabric();
    }
}
