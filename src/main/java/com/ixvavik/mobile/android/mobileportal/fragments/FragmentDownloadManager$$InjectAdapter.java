/*
 * Dagger binding that creates FragmentDownloadManager instances and fills their injected fields.
 * attach must run first to get the DownloadNotifyPresenter binding and BaseFragment's members
 * binding from the linker. get then constructs the fragment with its no-argument constructor and
 * calls injectMembers. injectMembers sets mDownloadNotifyPresenter, then passes the object to the
 * BaseFragment binding for the inherited fields.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import com.ixvavik.mobile.android.mobileportal.download.DownloadNotifyPresenter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector mechanism for downloading.
 *
 */
public final class FragmentDownloadManager$$InjectAdapter extends Binding<FragmentDownloadManager> implements Provider<FragmentDownloadManager>, MembersInjector<FragmentDownloadManager> {
    private Binding<DownloadNotifyPresenter> mDownloadNotifyPresenter;
    private Binding<BaseFragment> supertype;

    public FragmentDownloadManager$$InjectAdapter() {
      // The first key provides instances and the "members/" key is used for injection. false marks
      // the binding as not a singleton, so every get() returns a new object.
      super("com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager", "members/com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager", false, FragmentDownloadManager.class);
    }

    @Override
    public void attach(Linker linker) {
      mDownloadNotifyPresenter = (Binding<DownloadNotifyPresenter>) linker.requestBinding("com.ixvavik.mobile.android.mobileportal.download.DownloadNotifyPresenter", FragmentDownloadManager.class, getClass().getClassLoader());
      // Requested as a library binding that need not have injections, so linking succeeds even if
      // BaseFragment has no injected fields.
      supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.ixvavik.mobile.android.mobileportal.fragments.BaseFragment", FragmentDownloadManager.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Both bindings go into the members set because only field injection uses them. The
      // constructor takes no dependencies, so getBindings stays empty.
      injectMembersBindings.add(mDownloadNotifyPresenter);
      injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
	 * @see dagger.internal.Binding#get()
	 */
	@Override
    public FragmentDownloadManager get() {
      FragmentDownloadManager result = new FragmentDownloadManager();
      injectMembers(result);
      return result;
    }

    /* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
    public void injectMembers(FragmentDownloadManager object) {
      object.mDownloadNotifyPresenter = mDownloadNotifyPresenter.get();
      supertype.injectMembers(object);
    }

  }
