package com.ixvavik.mobile.android.mobileportal.databases;

/**

 Listener implemented by the participant to receive notifications of
 overall progress (a percentage) of data being loaded from databases.
 
 */

public interface DataLoadingProgressListener {
	
	public void progressChanged(int percentage);

}
