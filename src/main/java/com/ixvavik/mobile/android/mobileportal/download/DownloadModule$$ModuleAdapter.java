package com.ixvavik.mobile.android.mobileportal.download;

import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link DownloadModule}.
 * Contains {@link ProvidesDownloadNotifyPresenterProvidesAdapter} to access each of the {@code @Provides} methods of the module.
 *
 */
public final class DownloadModule$$ModuleAdapter extends ModuleAdapter<DownloadModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public DownloadModule$$ModuleAdapter() {
        super(DownloadModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, false);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, DownloadModule module) {
        map.put("com.ixvavik.mobile.android.mobileportal.download.DownloadNotifyPresenter", new ProvidesDownloadNotifyPresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link DownloadModule}.
     * Can be used to inject the bindings or to create a mock version of the method.
     */
    public static final class ProvidesDownloadNotifyPresenterProvidesAdapter extends Binding<DownloadNotifyPresenter>
            implements Provider<DownloadNotifyPresenter> {
        private final DownloadModule module;
        private Binding<DetailInteractor> interactor;

        public ProvidesDownloadNotifyPresenterProvidesAdapter(DownloadModule module) {
            super("com.ixvavik.mobile.android.mobileportal.download.DownloadNotifyPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.download.DownloadModule.providesDownloadNotifyPresenter()");
            this.module = module;
            setLibrary(false);
        }

        /**
         * Used internally to link bindings/providers together at run time
         * according to their dependency graph.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            interactor = (Binding<DetailInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor", DownloadModule.class, getClass().getClassLoader());
        }

        /**
         * Used internally obtain dependency information, such as for cyclical
         * graph detection.
         */
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(interactor);
        }

        @Override
        public DownloadNotifyPresenter get() {
            return module.providesDownloadNotifyPresenter(interactor.get());
        }
    }

}
