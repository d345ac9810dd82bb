/*
 * Registers InteractorsModule's six provider methods with a Dagger 1 object graph, each under a
 * string key that is the fully qualified name of the provided type. getBindings puts one binding
 * per key into the graph's map. During linking, each binding's attach asks the Linker for the
 * bindings it depends on, and getDependencies reports them so the graph can be validated. Its get
 * then calls the matching module method with dependency values fetched at that moment. Every
 * binding here is built as non-singleton, so each get runs the module method again. The Context
 * binding feeds four of the other bindings, and Application must come from another module of the
 * graph.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.app.Application;
import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link InteractorsModule}.
 * Contains one binding per {@code @Provides} method of the module.
 *
 */
public final class InteractorsModule$$ModuleAdapter extends ModuleAdapter<InteractorsModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { };
    /**
     * These arrays are empty because the module declares no injects entry points, no static
     * injections and no included modules; they are passed straight to the superclass constructor
     * below.
     */
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public InteractorsModule$$ModuleAdapter() {
        // The flags, in order, are overrides false, complete false and library true, matching the
        // @Module annotation. Complete false lets this module depend on keys it does not bind
        // itself, such as android.app.Application. Library true keeps unused bindings from being
        // reported.
        super(InteractorsModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, true);
    }

    /**
     * Supplies a module instance when the graph has to make one itself, for example when another
     * module includes InteractorsModule by class. It relies on the public no-argument constructor.
     */
    @Override
    public InteractorsModule newModule() {
        return new InteractorsModule();
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, InteractorsModule module) {
        map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor", new ProvideLoginInteractorProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor", new ProvideFetchSittingsInteractorProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor", new ProvideContentInteractorProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor", new ProvideDetailInteractorProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor", new ProvideTestDashInteractorProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link InteractorsModule}: the application as the context.
     */
    public static final class ProvideContextProvidesAdapter extends Binding<Context>
            implements Provider<Context> {
        /**
         * This is the single module instance passed to getBindings, so all six bindings call
         * methods on the same InteractorsModule object.
         */
        private final InteractorsModule module;
        /**
         * It stays null until attach runs, so get can only work after the graph has linked this
         * binding.
         */
        private Binding<Application> application;

        public ProvideContextProvidesAdapter(InteractorsModule module) {
            // The arguments are the provided key, no members key because this binding only
            // provides, not a singleton, and the method name used to describe the requirer in
            // linking errors.
            super("android.content.Context", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideContext()");
            this.module = module;
            // Marks the binding as library, so a Context binding that nothing uses is not reported
            // as an error when the graph is validated.
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // InteractorsModule.class is named as the requirer in any missing-binding error, and
            // the class loader is used to load the type from its name.
            application = (Binding<Application>) linker.requestBinding("android.app.Application", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // Reporting Application here lets graph validation detect a missing Application
            // binding before anything is injected.
            getBindings.add(application);
        }

        @Override
        public Context get() {
            // Returns the Application object itself, so every injected Context is the application,
            // not an activity.
            return module.provideContext(application.get());
        }
    }

    /**
     * A {@code @Provides} method of {@link InteractorsModule}: LoginInteractorImpl as the
     * LoginInteractor.
     */
    public static final class ProvideLoginInteractorProvidesAdapter extends Binding<LoginInteractor>
            implements Provider<LoginInteractor> {
        private final InteractorsModule module;
        /**
         * The key is the concrete class LoginInteractorImpl, not an interface, so the linker must
         * be able to supply that class itself; no module in this document provides it.
         */
        private Binding<LoginInteractorImpl> loginInteractor;

        public ProvideLoginInteractorProvidesAdapter(InteractorsModule module) {
            super("com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideLoginInteractor()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // This is the only dependency of the LoginInteractor binding. Without it, linking
            // reports the missing key against InteractorsModule.
            loginInteractor = (Binding<LoginInteractorImpl>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractorImpl", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(loginInteractor);
        }

        @Override
        public LoginInteractor get() {
            // Hands out whatever LoginInteractorImpl the linker's binding returns, unchanged, as
            // the LoginInteractor.
            return module.provideLoginInteractor(loginInteractor.get());
        }
    }

    /**
     * A {@code @Provides} method of {@link InteractorsModule}: a FetchSittingsInteractorImpl.
     */
    public static final class ProvideFetchSittingsInteractorProvidesAdapter extends Binding<FetchSittingsInteractor>
            implements Provider<FetchSittingsInteractor> {
        private final InteractorsModule module;
        /**
         * Resolved through the Context key registered in getBindings, so the interactor receives
         * the Application.
         */
        private Binding<Context> context;

        public ProvideFetchSittingsInteractorProvidesAdapter(InteractorsModule module) {
            super("com.ixvavik.mobile.android.mobileportal.interactors.FetchSittingsInteractor", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideFetchSittingsInteractor()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            // Same key as the Context binding above, so this binding depends on that binding
            // rather than on Application directly.
            context = (Binding<Context>) linker.requestBinding("android.content.Context", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public FetchSittingsInteractor get() {
            // Runs provideFetchSittingsInteractor, which builds a new FetchSittingsInteractorImpl
            // on every call.
            return module.provideFetchSittingsInteractor(context.get());
        }
    }

    /**
     * A {@code @Provides} method of {@link InteractorsModule}: a ContentInteractorImpl.
     */
    public static final class ProvideContentInteractorProvidesAdapter extends Binding<ContentInteractor>
            implements Provider<ContentInteractor> {
        private final InteractorsModule module;
        /**
         * This dependency is the Context binding from this module, filled in by attach.
         */
        private Binding<Context> context;

        public ProvideContentInteractorProvidesAdapter(InteractorsModule module) {
            super("com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideContentInteractor()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            context = (Binding<Context>) linker.requestBinding("android.content.Context", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public ContentInteractor get() {
            // Builds a new ContentInteractorImpl on each call, passing it the Application context.
            return module.provideContentInteractor(context.get());
        }
    }

    /**
     * A {@code @Provides} method of {@link InteractorsModule}: a DetailInteractorImpl.
     */
    public static final class ProvideDetailInteractorProvidesAdapter extends Binding<DetailInteractor>
            implements Provider<DetailInteractor> {
        private final InteractorsModule module;
        /**
         * This dependency is the Context binding from this module, filled in by attach.
         */
        private Binding<Context> context;

        public ProvideDetailInteractorProvidesAdapter(InteractorsModule module) {
            super("com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideDetailInteractor()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            context = (Binding<Context>) linker.requestBinding("android.content.Context", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public DetailInteractor get() {
            // Builds a new DetailInteractorImpl on each call, passing it the Application context.
            return module.provideDetailInteractor(context.get());
        }
    }

    /**
     * A {@code @Provides} method of {@link InteractorsModule}: a TestDashInteractorImpl.
     */
    public static final class ProvideTestDashInteractorProvidesAdapter extends Binding<TestDashInteractor>
            implements Provider<TestDashInteractor> {
        private final InteractorsModule module;
        /**
         * This dependency is the Context binding from this module, filled in by attach.
         */
        private Binding<Context> context;

        public ProvideTestDashInteractorProvidesAdapter(InteractorsModule module) {
            super("com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor", null, false, "com.ixvavik.mobile.android.mobileportal.interactors.InteractorsModule.provideTestDashInteractor()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            context = (Binding<Context>) linker.requestBinding("android.content.Context", InteractorsModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public TestDashInteractor get() {
            // Builds a new TestDashInteractorImpl on each call, passing it the Application
            // context.
            return module.provideTestDashInteractor(context.get());
        }
    }

}
