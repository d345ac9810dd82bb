/*
 * Stand-in for the RadaeePDF library (com.radaee.pdf), an outside PDF renderer that no
 * package registry serves. This is NOT the real library: Init() loads nothing, activates
 * no licence and makes no key.
 */
package com.radaee.pdf;

import android.app.Activity;

/**
 * Library-wide set-up of the PDF library.
 */
public final class Global {
    private Global() {
    }

    /**
     * Sets the library up for the given activity. Nothing is loaded here.
     *
     * @param activity the calling activity
     * @return true (there is nothing that can fail)
     */
    public static boolean Init(Activity activity) {
        return true;
    }
}
