package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.CouchUserDocument;

/**

 Listener implemented by the participant to receive notifiation
 that an asynchronous 'Write' task to DB has been completed.
 */

public interface DbWriteListener {
	public void docWritten(CouchUserDocument doc);
}
