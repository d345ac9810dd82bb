package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.objects.DetailHolder;

/**
 * Callback from DetailInteractor.fetchDetail to the presenter. Internal to the detail classes
 * (same role as login.OnLoginFinishedListener).
 */
public interface OnDetailFetchedListener {

    /**
     * Called on the main thread once the interactor has built the detail of the node.
     *
     * @param detailHolder the resources and counts of the node.
     */
    public void onDetailFetched(DetailHolder detailHolder);
}
