/*
 * Fetches test dashboard data for a named node and delivers it through an OnDataFetchedListener.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.testdash.OnDataFetchedListener;

public interface TestDashInteractor {
  void fetchTestData(String nodeName, OnDataFetchedListener listener);
}
