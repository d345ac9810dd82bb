package com.ixvavik.mobile.android.mobileportal.download;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * View side of the download manager, implemented by FragmentDownloadManager and driven by the
 * DownloadNotifyPresenter (same role as login.LoginView).
 */
public interface DownloadView {

    /**
     * Called when a download was asked for while the device is offline.
     *
     * @param resource the resource that was asked for.
     */
    public void noInternet(PortalItemResourceNode resource);

    /**
     * Called once the download of a resource has been recorded, so it can be started.
     *
     * @param resource the resource to download.
     */
    public void databaseUpdated(PortalItemResourceNode resource);

    /**
     * Called when the sitting's limit of video downloads has been reached.
     *
     * @param numDownloads number of video downloads of the sitting.
     * @param maxDownloads the allowed number.
     * @param resource     the resource that was asked for.
     */
    public void downloadExceeded(Integer numDownloads, Integer maxDownloads, PortalItemResourceNode resource);

    /**
     * Called when the sitting's limit of nodes with video downloads has been reached.
     *
     * @param numNodes number of nodes with video downloads.
     * @param maxNodes the allowed number.
     * @param resource the resource that was asked for.
     */
    public void nodesExceeded(Integer numNodes, Integer maxNodes, PortalItemResourceNode resource);

    /**
     * Shows the progress indicator while the presenter works.
     */
    public void showProgress();

    /**
     * Hides the progress indicator.
     */
    public void hideProgress();
}
