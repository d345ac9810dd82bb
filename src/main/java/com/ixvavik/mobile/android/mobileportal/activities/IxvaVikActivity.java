package com.ixvavik.mobile.android.mobileportal.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens that show an action bar.
 */
public class IxvaVikActivity extends AppCompatActivity {
}
