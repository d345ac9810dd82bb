/*
 * Dagger binding that creates FragmentMasterList instances and injects their fields. attach gets
 * the ContentPresenter binding and BaseFragment's members binding, and must run before get or
 * injectMembers. get builds the fragment with its no-argument constructor. injectMembers sets
 * mPresenter from its binding, then lets the BaseFragment binding fill the inherited fields.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import com.ixvavik.mobile.android.mobileportal.coursecontent.ContentPresenter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Subject Matter List injector.
 *
 */
public final class FragmentMasterList$$InjectAdapter extends Binding<FragmentMasterList> implements Provider<FragmentMasterList>, MembersInjector<FragmentMasterList> {
    private Binding<ContentPresenter> mPresenter;
    private Binding<BaseFragment> supertype;

    public FragmentMasterList$$InjectAdapter() {
      // Not a singleton, so each get() constructs a new FragmentMasterList.
      super("com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList", "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList", false, FragmentMasterList.class);
    }

    @Override
    public void attach(Linker linker) {
      mPresenter = (Binding<ContentPresenter>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.coursecontent.ContentPresenter", FragmentMasterList.class, getClass().getClassLoader());
      supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.ixvavik.mobile.android.mobileportal.fragments.BaseFragment", FragmentMasterList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only field injection needs dependencies, so nothing is added to getBindings.
      injectMembersBindings.add(mPresenter);
      injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
	 * @see dagger.internal.Binding#get()
	 */
	@Override
    public FragmentMasterList get() {
      FragmentMasterList result = new FragmentMasterList();
      injectMembers(result);
      return result;
    }

    /* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
    public void injectMembers(FragmentMasterList object) {
      // mPresenter.get() supplies the ContentPresenter; whether it is shared or new depends on
      // that binding.
      object.mPresenter = mPresenter.get();
      supertype.injectMembers(object);
    }

  }
