package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.List;

/**
 * Implementation of PortalPresenter: asks the interactor for the sittings and hands them to the
 * view, showing progress meanwhile.
 */
public class PortalPresenterImpl implements PortalPresenter, OnSittingFetchedListener {

    /* View of the model view presenter framework */
    private PortalView mPortalView;

    /* Interactor of the model view presenter framework */
    private FetchSittingsInteractor mFetchSittingsInteractor;

    public PortalPresenterImpl(PortalView portalView, FetchSittingsInteractor fetchSittingsInteractor) {
        mPortalView = portalView;
        mFetchSittingsInteractor = fetchSittingsInteractor;
    }

    @Override
    public void fetchSittings(String username) {
        mPortalView.showProgress();
        mFetchSittingsInteractor.fetchSittings(username, this);
    }

    @Override
    public void onSittingsFetched(List<Sitting> sittings) {
        mPortalView.hideProgress();
        mPortalView.deliveredSittings(sittings);
    }
}
