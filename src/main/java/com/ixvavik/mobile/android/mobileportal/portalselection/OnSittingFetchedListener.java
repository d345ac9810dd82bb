package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.List;

/**
 * Receives the sittings read by a FetchSittingsInteractor.
 */
public interface OnSittingFetchedListener {

    /**
     * @param sittings the user's sittings, never null
     */
    void onSittingsFetched(List<Sitting> sittings);
}
