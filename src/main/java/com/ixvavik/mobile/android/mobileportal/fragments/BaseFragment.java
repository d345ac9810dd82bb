package com.ixvavik.mobile.android.mobileportal.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

import java.util.List;

import dagger.ObjectGraph;

/**
 * Base of the fragments wired with Dagger. When the fragment is created it builds a graph scoped
 * to the fragment (the application graph plus {@link #getModules()}) and injects the fragment's
 * {@code @Inject} fields from it.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Graph scoped to this fragment.
     */
    private ObjectGraph mFragmentGraph;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFragmentGraph = ((IxvaVikApplication) requireActivity().getApplication()).plus(getModules().toArray());
        mFragmentGraph.inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mFragmentGraph = null;
        super.onDestroy();
    }

    /**
     * @return the Dagger modules of this fragment, added to the application graph
     */
    protected abstract List<Object> getModules();
}
