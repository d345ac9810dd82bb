package com.ixvavik.mobile.android.mobileportal.download;

import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadListener;
import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Implementation of DownloadNotifyPresenter: records the download through the
 * DetailInteractor and passes the outcome to the DownloadView, showing progress meanwhile.
 */
public class DownloadNotifyPresenterImpl implements
        DownloadNotifyPresenter,
        OnDownloadListener
{
    /* Interactor instance to implement Model View Presenter framework */
    DetailInteractor detailInteractor;

    /* instance of view to implement model view presenter framework */
    private DownloadView downloadView;

    public DownloadNotifyPresenterImpl(DownloadView downloadView, DetailInteractor detailInteractor) {
        this.downloadView = downloadView;
        this.detailInteractor = detailInteractor;
    }

    /**
     * Called by the view to record the download of a resource.
     */
    @Override
    public void notifyDatabaseOfDownload(String contentDbName, PortalItemResourceNode resource) {
        downloadView.showProgress();
        detailInteractor.notifyDatabaseOfDownload(contentDbName, resource, this);
    }

    /**
     * Implementations of OnDownloadListener. The interactor gives (maximum, count); the view
     * takes (count, maximum).
     */
    @Override
    public void onNodesExceeded(Integer maxAllowedNodes, Integer numUniqueNodes, PortalItemResourceNode resource) {
        downloadView.hideProgress();
        downloadView.nodesExceeded(numUniqueNodes, maxAllowedNodes, resource);
    }

    @Override
    public void onDownloadsExceeded(Integer maxAllowedDownloads, Integer numDownloads, PortalItemResourceNode resource) {
        downloadView.hideProgress();
        downloadView.downloadExceeded(numDownloads, maxAllowedDownloads, resource);
    }

    @Override
    public void onDatabaseUpdated(PortalItemResourceNode resource) {
        downloadView.hideProgress();
        downloadView.databaseUpdated(resource);
    }

    @Override
    public void onNoInternet(PortalItemResourceNode resource) {
        downloadView.hideProgress();
        downloadView.noInternet(resource);
    }
}
