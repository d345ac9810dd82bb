/*
 * Helpdesk change callbacks split by origin; only remote changes carry the tickets object.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;

public interface HelpdeskDataChangedListener {

	public void helpdeskDataChangedRemotely(HelpdeskTickets ticket);
	public void helpdeskDataChangedLocally();
}
