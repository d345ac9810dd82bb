/*
 * Callback that receives the results of a user-data query as a single string.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

public interface UserDataQueryResultListener {

	public void userDataQueryresults(String results);
}
