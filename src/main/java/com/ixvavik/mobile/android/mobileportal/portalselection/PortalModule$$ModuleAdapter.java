/*
 * Binds, for a Dagger 1 object graph, the two provider methods of PortalModule, each under the
 * fully qualified name of the type it returns. The view binding hands back the view the module was
 * built with. The presenter binding asks the linker for the PortalView and FetchSittingsInteractor
 * bindings in attach, reports them in getDependencies so the graph can check them, and combines
 * their values through module.providePresenter on every get. attach must therefore run before get.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link PortalModule}.
 * Contains one binding per {@code @Provides} method of the module.
 *
 */
public final class PortalModule$$ModuleAdapter extends ModuleAdapter<PortalModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct" };
    /**
     * No static injections and no included modules.
     */
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public PortalModule$$ModuleAdapter() {
        // The booleans mirror the module's annotation: overrides off, complete = false and library
        // = true.
        super(PortalModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, true);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, PortalModule module) {
        // These keys must match the strings the presenter's attach requests, or linking cannot
        // find the view.
        map.put("com.ixvavik.mobile.android.mobileportal.portalselection.PortalView", new ProvideViewProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.portalselection.PortalPresenter", new ProvidePresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link PortalModule}: the course selection screen as the PortalView.
     */
    public static final class ProvideViewProvidesAdapter extends Binding<PortalView>
            implements Provider<PortalView> {
        private final PortalModule module;

        public ProvideViewProvidesAdapter(PortalModule module) {
            // Arguments: the provide key, no members key, not a singleton, and the provider method
            // named in linker errors.
            super("com.ixvavik.mobile.android.mobileportal.portalselection.PortalView", null, false, "com.ixvavik.mobile.android.mobileportal.portalselection.PortalModule.provideView()");
            this.module = module;
            // A library binding that is never requested does not fail graph validation.
            setLibrary(true);
        }

        @Override
        public PortalView get() {
            return module.provideView();
        }
    }

    /**
     * A {@code @Provides} method of {@link PortalModule}: a PortalPresenterImpl.
     */
    public static final class ProvidePresenterProvidesAdapter extends Binding<PortalPresenter>
            implements Provider<PortalPresenter> {
        private final PortalModule module;
        private Binding<PortalView> portalView;
        private Binding<FetchSittingsInteractor> fetchSittingsInteractor;

        public ProvidePresenterProvidesAdapter(PortalModule module) {
            // Not a singleton, so each get builds a new PortalPresenterImpl.
            super("com.ixvavik.mobile.android.mobileportal.portalselection.PortalPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.portalselection.PortalModule.providePresenter()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            portalView = (Binding<PortalView>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.portalselection.PortalView", PortalModule.class, getClass().getClassLoader());
            // FetchSittingsInteractor is not bound by this adapter, so the linker must resolve it
            // from another module of the graph.
            fetchSittingsInteractor = (Binding<FetchSittingsInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor", PortalModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(portalView);
            getBindings.add(fetchSittingsInteractor);
        }

        @Override
        public PortalPresenter get() {
            // Both fields are still null until attach has run.
            return module.providePresenter(portalView.get(), fetchSittingsInteractor.get());
        }
    }

}
