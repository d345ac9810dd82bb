/*
 * Supplies LoginInteractorImpl instances to a Dagger object graph. attach asks the linker for the
 * Context binding, getDependencies reports that binding to the graph, and get builds an instance
 * from the resolved Context. attach must run before get, because the context field stays null
 * until then.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LoginInteractorImpl} to get dependencies.
 *
 * A {@link javax.inject.Provider} is used to inject the given properties:
 * <ul>
 * <li>{@link android.content.Context}
 * </ul>
 *
 */
public final class LoginInteractorImpl$$InjectAdapter extends Binding<LoginInteractorImpl> implements Provider<LoginInteractorImpl> {
  private Binding<Context> context;

  public LoginInteractorImpl$$InjectAdapter() {
    // Registers under the class's fully qualified name as both provide key and members key, and
    // false marks the binding as not a singleton.
    super("com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractorImpl", "members/com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractorImpl", false, LoginInteractorImpl.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LoginInteractorImpl.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LoginInteractorImpl get() {
    // Each call constructs a new instance.
    return new LoginInteractorImpl(context.get());
  }

}
