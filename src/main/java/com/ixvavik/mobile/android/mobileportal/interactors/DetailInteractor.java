package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDetailFetchedListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadUpdateListener;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

public interface DetailInteractor {
    void fetchDetail(String currentContentId, String courseId, boolean fromSearch, PortalItemBaseNode node, int itemType, OnDetailFetchedListener listener);

    void notifyDatabaseOfDownload(String courseId, PortalItemResourceNode node, OnDownloadListener listener);

    void requestDownloadUpdates(PortalItemBaseNode node, int courseId, OnDownloadUpdateListener listener);
}
