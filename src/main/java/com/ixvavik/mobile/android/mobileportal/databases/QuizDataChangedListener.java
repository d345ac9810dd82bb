/*
 * Quiz change callbacks split by origin; remote changes carry the affected node.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;

public interface QuizDataChangedListener {

	public void quizDataChangedRemotely(PortalItemBaseNode node);
	public void quizDataChangedLocally();
}
