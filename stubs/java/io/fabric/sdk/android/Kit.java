/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), an outside crash-reporting library
 * that no package registry serves. This is NOT the real library: it only gives the type
 * that Fabric.with(Context, Kit...) takes, and sends nothing anywhere.
 */
package io.fabric.sdk.android;

/**
 * A component that {@link Fabric#with} starts.
 */
public abstract class Kit {
}
