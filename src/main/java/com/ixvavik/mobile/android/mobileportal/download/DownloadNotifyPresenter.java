package com.ixvavik.mobile.android.mobileportal.download;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Presenter of the download manager (FragmentDownloadManager): records a renewed download
 * request (same role as login.LoginPresenter).
 */
public interface DownloadNotifyPresenter {

    /**
     * Records a download request for a resource in the "download" database. The outcome comes
     * back through DownloadView.databaseUpdated, noInternet, downloadExceeded or nodesExceeded.
     *
     * @param contentDbName name of the sitting's content database.
     * @param resource      the resource to download.
     */
    public void notifyDatabaseOfDownload(String contentDbName, PortalItemResourceNode resource);
}
