/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses. BaseVideoView is a FrameLayout that
 * holds an {@link EventEmitter}; it plays nothing.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.event.EventEmitter;

/**
 * The video view of the platform, holding the emitter its catalog reports to.
 */
public class BaseVideoView extends FrameLayout {
    protected EventEmitter eventEmitter;

    /**
     * @param context the view's context
     */
    public BaseVideoView(Context context) {
        super(context);
        eventEmitter = new EventEmitter();
    }

    /**
     * @return the view's emitter
     */
    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * @param emitter the emitter to use from now on
     */
    public void setEventEmitter(EventEmitter emitter) {
        eventEmitter = emitter;
    }
}
