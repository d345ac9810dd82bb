package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the course selection screen: the screen is the PortalView, and the presenter
 * joins it to the FetchSittingsInteractor of the application graph.
 */
@Module(injects = PortalSelectionAct.class, addsTo = ApplicationModule.class, complete = false, library = true)
public class PortalModule {

    private PortalView mPortalView;

    public PortalModule(PortalView portalView) {
        mPortalView = portalView;
    }

    @Provides
    public PortalView provideView() {
        return mPortalView;
    }

    @Provides
    public PortalPresenter providePresenter(PortalView portalView, FetchSittingsInteractor fetchSittingsInteractor) {
        return new PortalPresenterImpl(portalView, fetchSittingsInteractor);
    }
}
