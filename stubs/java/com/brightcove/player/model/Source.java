/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

/**
 * One playable address of a video.
 */
public class Source {
    private final String mUrl;

    /**
     * @param url the address
     */
    public Source(String url) {
        mUrl = url;
    }

    /**
     * @return the address
     */
    public String getUrl() {
        return mUrl;
    }
}
