package com.ixvavik.mobile.android.mobileportal.download;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager;
import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the download manager: injects FragmentDownloadManager and provides its
 * presenter, built from the download view given here and the DetailInteractor of the
 * application graph (which records downloads).
 */
@Module(injects = FragmentDownloadManager.class, addsTo = ApplicationModule.class)
public class DownloadModule {
    private DownloadView view;

    public DownloadModule(DownloadView view) {
        this.view = view;
    }

    /**
     * Provides the download presenter.
     *
     * @param interactor the interactor that records downloads.
     * @return a new presenter for the view of this module.
     */
    @Provides
    public DownloadNotifyPresenter providesDownloadNotifyPresenter(DetailInteractor interactor) {
        return new DownloadNotifyPresenterImpl(view, interactor);
    }
}
