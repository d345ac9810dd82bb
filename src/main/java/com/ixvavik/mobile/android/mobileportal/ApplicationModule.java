/*
 * Dagger module that binds android.app.Application to the IxvaVikApplication instance passed to
 * its constructor, so injected code receives that same object, and pulls in InteractorsModule's
 * bindings.
 */
package com.ixvavik.mobile.android.mobileportal;

import android.app.Application;

import com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule;

import dagger.Module;
import dagger.Provides;

@Module(injects = IxvaVikApplication.class,includes = InteractorsModule.class)
public class ApplicationModule {
    private IxvaVikApplication application;

    public ApplicationModule(IxvaVikApplication application) {
        this.application = application;
    }

    @Provides
    public Application providesApplication() {
        return application;
    }

}
