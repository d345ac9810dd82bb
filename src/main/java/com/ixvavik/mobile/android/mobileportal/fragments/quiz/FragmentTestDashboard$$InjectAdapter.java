/*
 * Dagger binding for FragmentTestDashboard. attach asks the Linker for the TestDashPresenter
 * binding and the BaseFragment members binding, getDependencies reports both as member-injection
 * dependencies, and get builds a fragment and injects it. attach must run before get or
 * injectMembers, because both bindings are null until then.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import com.ixvavik.mobile.android.mobileportal.fragments.BaseFragment;
import com.ixvavik.mobile.android.mobileportal.testdash.TestDashPresenter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FragmentTestDashboard$$InjectAdapter extends Binding<FragmentTestDashboard> implements Provider<FragmentTestDashboard>, MembersInjector<FragmentTestDashboard> {
  private Binding<TestDashPresenter> mPresenter;
  private Binding<BaseFragment> supertype;

  public FragmentTestDashboard$$InjectAdapter() {
    // Passes the provide key, the members key, false for not singleton, and the class that
    // requires the binding.
    super("com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard", "members/com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard", false, FragmentTestDashboard.class);
  }

  @Override
  public void attach(Linker linker) {
    mPresenter = (Binding<TestDashPresenter>)linker.requestBinding("com.ixvavik.mobile.android.mobileportal.testdash.TestDashPresenter", FragmentTestDashboard.class, getClass().getClassLoader());
    supertype = (Binding<BaseFragment>)linker.requestBinding("members/com.ixvavik.mobile.android.mobileportal.fragments.BaseFragment", FragmentTestDashboard.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPresenter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FragmentTestDashboard get() {
    FragmentTestDashboard result = new FragmentTestDashboard();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FragmentTestDashboard object) {
    // Assigns the package-visible presenter field directly, then lets the BaseFragment binding
    // inject the inherited members.
    object.mPresenter = mPresenter.get();
    supertype.injectMembers(object);
  }

}
