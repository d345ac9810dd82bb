/*
 * Declares the detail-screen calls, each reporting through its own listener type: fetch a node's
 * detail, notify a content database of a resource node's download, and request download updates
 * for a node.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDetailFetchedListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadUpdateListener;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

public interface DetailInteractor {
    /**
     * Takes both a content and a user database name, plus a split-screen flag and a detail type.
     */
    void fetchDetail(String contentDbName, String userDbName, boolean splitScreen, PortalItemBaseNode node, int detailType, OnDetailFetchedListener listener);

    void notifyDatabaseOfDownload(String contentDbName, PortalItemResourceNode node, OnDownloadListener listener);

    void requestDownloadUpdates(PortalItemBaseNode node, int detailType, OnDownloadUpdateListener listener);
}
