/*
 * Binds Context to the Application and each interactor interface to its implementation; every
 * interactor except LoginInteractor is constructed here with that Context.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the application context and the interactors to the screen graphs. Included by
 * ApplicationModule.
 */
@Module(complete = false, library = true)
public class InteractorsModule {

    /**
     * This public no-argument constructor is what the adapter's newModule calls.
     */
    public InteractorsModule() {
    }

    /**
     * Application is not bound in this module; another module of the same graph must provide it.
     */
    @Provides
    public Context provideContext(Application application) {
        return application;
    }

    /**
     * Only narrows the type: the LoginInteractorImpl comes from the graph and is returned as the
     * interface.
     */
    @Provides
    public LoginInteractor provideLoginInteractor(LoginInteractorImpl loginInteractor) {
        return loginInteractor;
    }

    /**
     * Returns a new instance each time; nothing is cached.
     */
    @Provides
    public FetchSittingsInteractor provideFetchSittingsInteractor(Context context) {
        return new FetchSittingsInteractorImpl(context);
    }

    @Provides
    public ContentInteractor provideContentInteractor(Context context) {
        return new ContentInteractorImpl(context);
    }

    @Provides
    public DetailInteractor provideDetailInteractor(Context context) {
        return new DetailInteractorImpl(context);
    }

    @Provides
    public TestDashInteractor provideTestDashInteractor(Context context) {
        return new TestDashInteractorImpl(context);
    }
}
