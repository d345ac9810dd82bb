/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses. The emitter carries no events here.
 */
package com.brightcove.player.event;

/**
 * The platform's event emitter, handed to a catalog and a video view.
 */
public class EventEmitter {
}
