/*
 * Dagger binding that builds FragmentMasterListResources instances and fills their injected
 * fields. attach must run first: it asks the linker for the DetailPresenter binding and for the
 * members binding of BrightCovePlayerFragment. getDependencies reports both of these as
 * members-injection dependencies. get() calls the no-argument constructor and then injectMembers.
 * injectMembers sets this class's own field and then hands the object to the supertype binding,
 * which fills the inherited fields.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import com.ixvavik.mobile.android.mobileportal.coursedetail.DetailPresenter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources} instances.
 */
public final class FragmentMasterListResources$$InjectAdapter extends Binding<FragmentMasterListResources> implements Provider<FragmentMasterListResources>, MembersInjector<FragmentMasterListResources> {
  private Binding<DetailPresenter> mDetailPresenter;
  private Binding<BrightCovePlayerFragment> supertype;

  public FragmentMasterListResources$$InjectAdapter() {
    // The third argument marks the binding as not a singleton, so every get() call builds a new
    // fragment.
    super("com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources", "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources", false, FragmentMasterListResources.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mDetailPresenter = (Binding<DetailPresenter>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.coursedetail.DetailPresenter", FragmentMasterListResources.class, getClass().getClassLoader());
    // The two trailing flags let the supertype binding resolve even when BrightCovePlayerFragment
    // has no injectable fields of its own.
    supertype = (Binding<BrightCovePlayerFragment>) linker.requestBinding("members/com.ixvavik.mobile.android.mobileportal.fragments.BrightCovePlayerFragment", FragmentMasterListResources.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDetailPresenter);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override public FragmentMasterListResources get() {
    FragmentMasterListResources result = new FragmentMasterListResources();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(FragmentMasterListResources object) {
    object.mDetailPresenter = mDetailPresenter.get();
    // The subclass field is set first, and the superclass members are injected after it.
    supertype.injectMembers(object);
  }

}
