/*
 * Callback through which each Network request method delivers its ResponseData result.
 */
package com.ixvavik.mobile.android.mobileportal.network;

public interface NetworkCallbackListener {
	public void networkResponded(ResponseData data);
}
