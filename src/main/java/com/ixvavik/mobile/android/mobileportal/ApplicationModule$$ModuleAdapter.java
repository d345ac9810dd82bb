package com.ixvavik.mobile.android.mobileportal;

import android.app.Application;

import com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link ApplicationModule}.
 * Contains {@link ProvidesApplicationProvidesAdapter} to access each of the {@code @Provides} methods of the module.
 *
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.IxvaVikApplication" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { InteractorsModule.class};

    /* Binding block */
    public ApplicationModule$$ModuleAdapter() {
        super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, true, false);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, ApplicationModule module) {
        map.put("android.app.Application", new ProvidesApplicationProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link ApplicationModule}.
     * Can be used to inject the bindings or to create a mock version of the method.
     */
    public static final class ProvidesApplicationProvidesAdapter extends Binding<Application>
            implements Provider<Application> {
        private final ApplicationModule module;

        public ProvidesApplicationProvidesAdapter(ApplicationModule module) {
            super("android.app.Application", null, false, "com.ixvavik.mobile.android.mobileportal.ApplicationModule.providesApplication()");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Application get() {
            return module.providesApplication();
        }
    }

}
