/*
 * Dagger adapter that builds LoginAct and fills its injected presenter field. Call attach before
 * get or injectMembers, because it resolves both bindings those methods read. get creates the
 * activity with its no-argument constructor, then injectMembers sets presenter and passes the
 * object to the BaseActivity members binding.
 */
package com.ixvavik.mobile.android.mobileportal.login;

import com.ixvavik.mobile.android.mobileportal.activities.BaseActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * help class for creating instances of views using Dagger.
 */
public final class LoginAct$$InjectAdapter
        extends Binding<LoginAct> implements Provider<LoginAct>, MembersInjector<LoginAct> {
    private Binding<LoginPresenter> presenter;
    private Binding<BaseActivity> supertype;

    public LoginAct$$InjectAdapter() {
        // The first key is for providing the instance and the second is for member injection;
        // false marks it as not a singleton.
        super("com.ixvavik.mobile.android.mobileportal.login.LoginAct",
                "members/com.ixvavik.mobile.android.mobileportal.login.LoginAct",
                false, LoginAct.class);
    }

    @Override
    public void attach(Linker linker) {
        presenter = (Binding<LoginPresenter>) linker.requestBinding(
                "com.ixvavik.mobile.android.mobileportal.login.LoginPresenter", LoginAct.class, getClass().getClassLoader());
        // The members key asks only for BaseActivity's field injection, not for constructing one.
        supertype = (Binding<BaseActivity>) linker.requestBinding(
                "members/com.ixvavik.mobile.android.mobileportal.activities.BaseActivity", LoginAct.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(presenter);
        injectMembersBindings.add(supertype);
    }

    @Override
    public LoginAct get() {
        LoginAct result = new LoginAct();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LoginAct object) {
        object.presenter = presenter.get();
        // This is called after the presenter is set, so inherited fields are injected into the
        // same object.
        supertype.injectMembers(object);
    }

}
