package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the detail pane: injects FragmentMasterListResources and provides its
 * presenter, built from the detail view given here and the DetailInteractor of the application
 * graph.
 */
@Module(injects = FragmentMasterListResources.class, addsTo = ApplicationModule.class)
public class DetailModule {
    private DetailView view;

    public DetailModule(DetailView view) {
        this.view = view;
    }

    /**
     * Provides the detail presenter.
     *
     * @param interactor the interactor that reads the detail and records downloads.
     * @return a new presenter for the view of this module.
     */
    @Provides
    public DetailPresenter providesDetailPresenter(DetailInteractor interactor) {
        return new DetailPresenterImpl(view, interactor);
    }
}
