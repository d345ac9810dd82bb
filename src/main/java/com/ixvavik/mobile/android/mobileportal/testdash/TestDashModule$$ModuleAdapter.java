package com.ixvavik.mobile.android.mobileportal.testdash;

import com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link TestDashModule}.
 * Contains {@link ProvidesTestDashPresenterProvidesAdapter} to access each of the {@code @Provides} methods of the module.
 *
 */
public final class TestDashModule$$ModuleAdapter extends ModuleAdapter<TestDashModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public TestDashModule$$ModuleAdapter() {
        super(TestDashModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, false);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, TestDashModule module) {
        map.put("com.ixvavik.mobile.android.mobileportal.testdash.TestDashPresenter", new ProvidesTestDashPresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link TestDashModule}.
     * Can be used to inject the bindings or to create a mock version of the method.
     */
    public static final class ProvidesTestDashPresenterProvidesAdapter extends Binding<TestDashPresenter>
            implements Provider<TestDashPresenter> {
        private final TestDashModule module;
        private Binding<TestDashInteractor> interactor;

        public ProvidesTestDashPresenterProvidesAdapter(TestDashModule module) {
            super("com.ixvavik.mobile.android.mobileportal.testdash.TestDashPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.testdash.TestDashModule.providesTestDashPresenter()");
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
            interactor = (Binding<TestDashInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor", TestDashModule.class, getClass().getClassLoader());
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
        public TestDashPresenter get() {
            return module.providesTestDashPresenter(interactor.get());
        }
    }

}
