/*
 * Listener told when timestamp data changes, either locally or remotely.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;

public interface TimestampDataChangedListener {

	public void timestampDataChangedLocally();
	/**
	 * Only the remote form names the node that changed.
	 */
	public void timestampDataChangedRemotely(PortalItemBaseNode node);
}
