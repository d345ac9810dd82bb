/*
 * Broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
