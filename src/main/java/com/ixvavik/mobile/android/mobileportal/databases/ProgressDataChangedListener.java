/*
 * Single callback signalling that progress data changed, with no payload.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

public interface ProgressDataChangedListener {
	public void progressDataChanged();
}
