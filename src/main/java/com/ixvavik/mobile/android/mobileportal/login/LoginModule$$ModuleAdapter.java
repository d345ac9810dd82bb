/*
 * Registers LoginModule's two provider methods, for LoginView and LoginPresenter, with a Dagger 1
 * object graph, keyed by their fully qualified names. The presenter binding depends on the view
 * binding from this module and on the LoginInteractor key, which InteractorsModule provides. Its
 * attach looks both up, getDependencies reports them, and get calls providePresenter with their
 * current values. The view binding has no dependencies and returns the view the module was built
 * with. LoginModule's only constructor takes the view, so this adapter has no newModule and the
 * module must reach the graph as a ready instance.
 */
package com.ixvavik.mobile.android.mobileportal.login;

import com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link LoginModule}.
 * Contains one binding per {@code @Provides} method of the module.
 *
 */
public final class LoginModule$$ModuleAdapter extends ModuleAdapter<LoginModule> {

    /* Modules and includes block */
    private static final String[] INJECTS = { "members/com.ixvavik.mobile.android.mobileportal.login.LoginAct" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    /* Binding block */
    public LoginModule$$ModuleAdapter() {
        // The flags mean: not overriding other modules, incomplete so the module may use the
        // LoginInteractor key bound elsewhere, and library so a binding nothing uses raises no
        // error.
        super(LoginModule.class, INJECTS, STATIC_INJECTIONS,
                false, INCLUDES, false, true);
    }

    @Override
    public void getBindings(Map<String, Binding<?>> map, LoginModule module) {
        map.put("com.ixvavik.mobile.android.mobileportal.login.LoginView", new ProvideViewProvidesAdapter(module));
        map.put("com.ixvavik.mobile.android.mobileportal.login.LoginPresenter", new ProvidePresenterProvidesAdapter(module));
    }

    /* Provides block */
    /**
     * A {@code @Provides} method of {@link LoginModule}: the login screen as the LoginView.
     */
    public static final class ProvideViewProvidesAdapter extends Binding<LoginView>
            implements Provider<LoginView> {
        /**
         * This is the module passed to getBindings, so both bindings read the same stored view.
         */
        private final LoginModule module;

        public ProvideViewProvidesAdapter(LoginModule module) {
            super("com.ixvavik.mobile.android.mobileportal.login.LoginView", null, false, "com.ixvavik.mobile.android.mobileportal.login.LoginModule.provideView()");
            this.module = module;
            // As a library binding, an unused LoginView binding is not reported during validation.
            setLibrary(true);
        }

        @Override
        public LoginView get() {
            // Returns the same view object on every call, because LoginModule holds a single view.
            return module.provideView();
        }
    }

    /**
     * A {@code @Provides} method of {@link LoginModule}: a LoginPresenterImpl.
     */
    public static final class ProvidePresenterProvidesAdapter extends Binding<LoginPresenter>
            implements Provider<LoginPresenter> {
        private final LoginModule module;
        /**
         * Both fields stay null until attach runs during linking.
         */
        private Binding<LoginView> loginView;
        private Binding<LoginInteractor> loginInteractor;

        public ProvidePresenterProvidesAdapter(LoginModule module) {
            super("com.ixvavik.mobile.android.mobileportal.login.LoginPresenter", null, false, "com.ixvavik.mobile.android.mobileportal.login.LoginModule.providePresenter()");
            this.module = module;
            setLibrary(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            loginView = (Binding<LoginView>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.login.LoginView", LoginModule.class, getClass().getClassLoader());
            // LoginModule.class is named as the requirer if the graph has no binding for
            // LoginInteractor.
            loginInteractor = (Binding<LoginInteractor>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor", LoginModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(loginView);
            // Both keys must resolve before the graph validates; a missing LoginInteractor shows
            // up here.
            getBindings.add(loginInteractor);
        }

        @Override
        public LoginPresenter get() {
            // Builds a new LoginPresenterImpl on each call, using the module's one view and a
            // LoginInteractor from the graph.
            return module.providePresenter(loginView.get(), loginInteractor.get());
        }
    }

}
