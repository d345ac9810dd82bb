/*
 * Declares asynchronous loading of sittings for a username, with results delivered through a
 * listener.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.portalselection.OnSittingFetchedListener;

public interface FetchSittingsInteractor {
    void fetchSittings(String username, OnSittingFetchedListener listener);
}
