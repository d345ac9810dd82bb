/*
 * Supplies PortalSelectionAct instances to Dagger and injects their members. attach must run
 * first: through the linker it gets the binding for PortalPresenter and the members binding for
 * BaseActivity. getDependencies then reports both bindings. injectMembers sets mPortalPresenter
 * and then hands the object on, so that BaseActivity's own members are injected too.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.activities.BaseActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PortalSelectionAct$$InjectAdapter extends Binding<PortalSelectionAct> implements Provider<PortalSelectionAct>, MembersInjector<PortalSelectionAct> {
  private Binding<PortalPresenter> mPortalPresenter;
  private Binding<BaseActivity> supertype;

  public PortalSelectionAct$$InjectAdapter() {
    // The provide key is the class name, and the members key is the same name with the "members/"
    // prefix. The false argument marks this binding as not a singleton.
    super("com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct", "members/com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct", false, PortalSelectionAct.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mPortalPresenter = (Binding<PortalPresenter>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.portalselection.PortalPresenter", PortalSelectionAct.class, getClass().getClassLoader());
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.ixvavik.mobile.android.mobileportal.activities.BaseActivity", PortalSelectionAct.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPortalPresenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PortalSelectionAct get() {
    PortalSelectionAct result = new PortalSelectionAct();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PortalSelectionAct object) {
    object.mPortalPresenter = mPortalPresenter.get();
    supertype.injectMembers(object);
  }

}
