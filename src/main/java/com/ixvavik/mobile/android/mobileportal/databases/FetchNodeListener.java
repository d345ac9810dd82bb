/*
 * Receives the node FetchNode loaded, which may be null, on the main thread.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;

public interface FetchNodeListener {
	public void fetchedNode(PortalItemBaseNode node);
}
