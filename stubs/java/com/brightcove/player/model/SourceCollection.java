/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sources of one delivery type, in the order the playback API gave them.
 */
public class SourceCollection {
    private final DeliveryType mDeliveryType;
    private final Set<Source> mSources;

    /**
     * @param deliveryType the delivery type of every source
     * @param sources      the sources
     */
    public SourceCollection(DeliveryType deliveryType, Set<Source> sources) {
        mDeliveryType = deliveryType;
        mSources = Collections.unmodifiableSet(new LinkedHashSet<>(sources));
    }

    /**
     * @return the delivery type of every source
     */
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    /**
     * @return the sources, in the order the playback API gave them
     */
    public Set<Source> getSources() {
        return mSources;
    }
}
