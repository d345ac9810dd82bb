package com.ixvavik.mobile.android.mobileportal.fragments;

import com.brightcove.player.view.BaseVideoView;

/**
 * Base of fragments that use the Brightcove player, between BaseFragment (injection through
 * getModules) and FragmentMasterListResources. A subclass sets baseVideoView before it calls
 * super.onCreateView; the view's event emitter is the one the Brightcove catalog look-ups use.
 */
public abstract class BrightCovePlayerFragment extends BaseFragment {

    /**
     * Brightcove video view of this fragment, set by the subclass in onCreateView.
     */
    protected BaseVideoView baseVideoView;
}
