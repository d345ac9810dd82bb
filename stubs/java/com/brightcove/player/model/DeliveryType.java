/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

/**
 * How a source is delivered.
 */
public enum DeliveryType {
    MP4, HLS, UNKNOWN;

    /**
     * @param type the source's MIME type
     * @param url  the source's address
     * @return the delivery type they name
     */
    public static DeliveryType fromSource(String type, String url) {
        if (type.contains("mp4") || url.endsWith(".mp4")) {
            return MP4;
        }
        return type.contains("mpegurl") || type.contains("mpegURL") || url.endsWith(".m3u8") ? HLS : UNKNOWN;
    }
}
