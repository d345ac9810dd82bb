package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.objects.DetailHolder;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * View side of the detail pane, implemented by FragmentMasterListResources and driven by the
 * DetailPresenter (same role as login.LoginView).
 */
public interface DetailView {

    /**
     * Delivers the fetched detail of the node.
     *
     * @param detailHolder the resources and counts of the node.
     */
    public void displayDetail(DetailHolder detailHolder);

    /**
     * Called once the download of a resource has been recorded, so it can be started.
     *
     * @param resource the resource to download.
     */
    public void databaseUpdated(PortalItemResourceNode resource);

    /**
     * Shows the progress indicator while the presenter works.
     */
    public void showProgress();

    /**
     * Hides the progress indicator.
     */
    public void hideProgress();

    /**
     * Called when a download was asked for while the device is offline.
     *
     * @param resource the resource that was asked for.
     */
    public void noInternet(PortalItemResourceNode resource);

    /**
     * Called when the sitting's limit of video downloads has been reached.
     *
     * @param downloads    number of video downloads of the sitting.
     * @param maxDownloads the allowed number.
     * @param resource     the resource that was asked for.
     */
    public void downloadExceeded(Integer downloads, Integer maxDownloads, PortalItemResourceNode resource);

    /**
     * Called when the sitting's limit of nodes with video downloads has been reached.
     *
     * @param downloads    number of nodes with video downloads.
     * @param maxDownloads the allowed number.
     * @param resource     the resource that was asked for.
     */
    public void nodesExceeded(Integer downloads, Integer maxDownloads, PortalItemResourceNode resource);
}
