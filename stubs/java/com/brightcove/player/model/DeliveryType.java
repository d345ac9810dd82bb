/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import java.util.Locale;

/**
 * How a source is delivered.
 */
public enum DeliveryType {
    MP4, HLS, DASH, UNKNOWN;

    /**
     * Reads the delivery type from a playback-API source's MIME type, container or address.
     *
     * @param type      the "type" of the source, may be null
     * @param container the "container" of the source, may be null
     * @param url       the address of the source, may be null
     * @return the delivery type, {@link #UNKNOWN} if none fits
     */
    public static DeliveryType fromSource(String type, String container, String url) {
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        String c = container == null ? "" : container.toUpperCase(Locale.US);
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        int query = u.indexOf('?');
        if (query >= 0) {
            u = u.substring(0, query);
        }
        if (t.equals("video/mp4") || c.equals("MP4") || (t.isEmpty() && u.endsWith(".mp4"))) {
            return MP4;
        }
        if (t.contains("mpegurl") || c.equals("M2TS") || u.endsWith(".m3u8")) {
            return HLS;
        }
        if (t.equals("application/dash+xml") || u.endsWith(".mpd")) {
            return DASH;
        }
        return UNKNOWN;
    }
}
