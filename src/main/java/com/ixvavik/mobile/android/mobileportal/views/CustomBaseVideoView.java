package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;

import com.brightcove.player.view.BaseVideoView;

/**
 * Brightcove video view of the detail pane. FragmentMasterListResources creates it in code and
 * gives it the app-wide event emitter (Utils.eventEmitter); the view is not added to a layout but
 * serves as the emitter source for the Brightcove catalog look-ups.
 */
public class CustomBaseVideoView extends BaseVideoView {

    public CustomBaseVideoView(Context context) {
        super(context);
    }
}
