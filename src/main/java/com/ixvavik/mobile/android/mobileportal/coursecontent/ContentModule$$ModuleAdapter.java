package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link ContentModule}.
 * Contains {@link ProvidesContentPresenterProvidesAdapter} to access each of the {@code @Provides} methods of the module.
 *
 */
public final class ContentModule$$ModuleAdapter extends ModuleAdapter<ContentModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public ContentModule$$ModuleAdapter() {
        super(ContentModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, true);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, ContentModule module) {
        map.put("com.ixvavik.mobile.android.mobileportal.coursecontent.ContentPresenter", new ProvidesContentPresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link ContentModule}.
     * Can be used to inject the bindings or to create a mock version of the method.
     */
    public static final class ProvidesContentPresenterProvidesAdapter extends Binding<ContentPresenter>
            implements Provider<ContentPresenter> {
        private final ContentModule module;
        private Binding<ContentInteractor> interactor;

        public ProvidesContentPresenterProvidesAdapter(ContentModule module) {
            super("com.ixvavik.mobile.android.mobileportal.coursecontent.ContentPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.coursecontent.ContentModule.providesContentPresenter()");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Used internally to link bindings/providers together at run time
         * according to their dependency graph.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            interactor = (Binding<ContentInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor", ContentModule.class, getClass().getClassLoader());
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
        public ContentPresenter get() {
            return module.providesContentPresenter(interactor.get());
        }
    }

}
