/*
 * Shared string constants: the Brightcove policy key, a text delimiter, an intent key for a
 * resource URL, and the shared preferences file name and credentials key.
 */
package com.ixvavik.mobile.android.mobileportal;

public class Constants {
    public final static String BRIGHTCOVE_POLICY_KEY= "YOUR_BRIGHTCOVE_POLICY_KEY";

    public static final String DELIMITER = "######";

    public static final String KEY_RESOURCE_URL = "resource_url";

    public static final String SHARED_PREFERENCE_NAME="preferences";

    public static final String SHARED_PREFERENCES_KEY_CREDENTIALS ="c";
}
