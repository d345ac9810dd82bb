package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link DetailModule}.
 * Contains {@link ProvidesDetailPresenterProvidesAdapter} to access each of the {@code @Provides} methods of the module.
 *
 */
public final class DetailModule$$ModuleAdapter extends ModuleAdapter<DetailModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public DetailModule$$ModuleAdapter() {
        super(DetailModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, false);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, DetailModule module) {
        map.put("com.ixvavik.mobile.android.mobileportal.coursedetail.DetailPresenter", new ProvidesDetailPresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link DetailModule}.
     * Can be used to inject the bindings or to create a mock version of the method.
     */
    public static final class ProvidesDetailPresenterProvidesAdapter extends Binding<DetailPresenter>
            implements Provider<DetailPresenter> {
        private final DetailModule module;
        private Binding<DetailInteractor> interactor;

        public ProvidesDetailPresenterProvidesAdapter(DetailModule module) {
            super("com.ixvavik.mobile.android.mobileportal.coursedetail.DetailPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.coursedetail.DetailModule.providesDetailPresenter()");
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
            interactor = (Binding<DetailInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor", DetailModule.class, getClass().getClassLoader());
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
        public DetailPresenter get() {
            return module.providesDetailPresenter(interactor.get());
        }
    }

}
