package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the course content list: injects FragmentMasterList and provides its presenter,
 * built from the view given here and the ContentInteractor of the application graph.
 */
@Module(injects = FragmentMasterList.class, addsTo = ApplicationModule.class, complete = false, library = true)
public class ContentModule {
    private ContentView view;

    public ContentModule(ContentView view) {
        this.view = view;
    }

    /**
     * Provides the content presenter.
     *
     * @param interactor the interactor that builds the lists.
     * @return a new presenter for the view of this module.
     */
    @Provides
    public ContentPresenter providesContentPresenter(ContentInteractor interactor) {
        return new ContentPresenterImpl(view, interactor);
    }
}
