/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import java.util.Collections;
import java.util.Map;

/**
 * One address a video can be played from.
 */
public class Source {
    private final String mUrl;
    private final DeliveryType mDeliveryType;
    private final Map<String, Object> mProperties;

    /**
     * @param url          the address
     * @param deliveryType how it is delivered
     * @param properties   all the values the playback API gave for this source
     */
    public Source(String url, DeliveryType deliveryType, Map<String, Object> properties) {
        mUrl = url;
        mDeliveryType = deliveryType;
        mProperties = Collections.unmodifiableMap(properties);
    }

    /**
     * @return the address ("src")
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return how the source is delivered
     */
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    /**
     * @return all the values the playback API gave for this source (e.g. "type", "container",
     * "width", "height", "avg_bitrate")
     */
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @Override
    public String toString() {
        return mDeliveryType + " " + mUrl;
    }
}
