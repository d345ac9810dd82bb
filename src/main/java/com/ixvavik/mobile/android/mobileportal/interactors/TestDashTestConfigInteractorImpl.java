/*
 * Implements TestDashInteractor with a stored context. fetchTestData only builds an AsyncTask
 * whose background step returns null and does not execute it, so the listener receives no
 * callback.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.testdash.OnDataFetchedListener;

import java.util.List;

public class TestDashTestConfigInteractorImpl implements TestDashInteractor {
  private Context mContext;
  private OnDataFetchedListener mListener;

  public TestDashTestConfigInteractorImpl(Context context) {
    mContext = context;
  }

  @Override
  public void fetchTestData(String nodeName, OnDataFetchedListener listener) {
    new AsyncTask<String, Void, List<PortalItemOrderedDisplayComponent>>() {
      @Override
      protected List<PortalItemOrderedDisplayComponent> doInBackground(String... strings) {
        return null;
      }
    };
  }

}
