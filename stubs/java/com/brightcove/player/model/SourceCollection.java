/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sources of one delivery type, in the order the server gave them.
 */
public class SourceCollection {
    private final Set<Source> mSources = new LinkedHashSet<>();

    /**
     * @return the sources
     */
    public Set<Source> getSources() {
        return mSources;
    }
}
