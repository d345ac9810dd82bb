package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Callback from DetailInteractor.notifyDatabaseOfDownload to a presenter. Note that the limits
 * come first here: (maximum, count), while the views take (count, maximum).
 */
public interface OnDownloadListener {

    /**
     * The sitting's limit of nodes with video downloads has been reached.
     *
     * @param maxAllowedNodes the allowed number of nodes.
     * @param numUniqueNodes  number of nodes that already have video downloads.
     * @param resource        the resource that was asked for.
     */
    public void onNodesExceeded(Integer maxAllowedNodes, Integer numUniqueNodes, PortalItemResourceNode resource);

    /**
     * The sitting's limit of video downloads has been reached.
     *
     * @param maxAllowedDownloads the allowed number of downloads.
     * @param numDownloads        number of video downloads of the sitting.
     * @param resource            the resource that was asked for.
     */
    public void onDownloadsExceeded(Integer maxAllowedDownloads, Integer numDownloads, PortalItemResourceNode resource);

    /**
     * The download is recorded in the "download" database and can be started.
     *
     * @param resource the resource to download.
     */
    public void onDatabaseUpdated(PortalItemResourceNode resource);

    /**
     * The device is offline, or the download database could not be read or written; nothing was recorded.
     *
     * @param resource the resource that was asked for.
     */
    public void onNoInternet(PortalItemResourceNode resource);
}
