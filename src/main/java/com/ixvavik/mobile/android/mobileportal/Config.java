/*
 * Static, process-wide settings: the external storage root path, looked up once, and a tablet flag
 * that stays false until setIsTablet is called.
 */
package com.ixvavik.mobile.android.mobileportal;

import android.os.Environment;

public class Config {
    private static String mSDCardPath;
    private static boolean mIsTablet = false;

    public static boolean canWriteExternalStorage(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        // The first result is cached. If storage is not mounted on that first call, "/" is kept
        // for the rest of the process.
        if(mSDCardPath == null){
            if(canWriteExternalStorage())
                mSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            else
                mSDCardPath = "/";
        }
        return mSDCardPath;
    }

    public static void setIsTablet(boolean isTablet) {
        Config.mIsTablet = isTablet;
    }

    public static boolean isTablet() {
        return mIsTablet;
    }
}
