/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.edge;

import android.util.Log;

import com.brightcove.player.model.Video;

/**
 * Receives the answer of {@link Catalog#findVideoByID}, on the main thread.
 */
public abstract class VideoListener {

    /**
     * Called with the video that was found.
     *
     * @param video the video and its sources
     */
    public abstract void onVideo(Video video);

    /**
     * Called when the video could not be fetched. By default only logs the message.
     *
     * @param error what went wrong
     */
    public void onError(String error) {
        Log.w("Catalog", "findVideoByID failed: " + error);
    }
}
