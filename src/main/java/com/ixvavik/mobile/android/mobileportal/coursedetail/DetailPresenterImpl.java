package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.interactors.DetailInteractor;
import com.ixvavik.mobile.android.mobileportal.objects.DetailHolder;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Implementation of DetailPresenter: passes the detail pane's requests to the DetailInteractor
 * and the interactor's results back to the DetailView, showing progress meanwhile.
 */
public class DetailPresenterImpl implements
        DetailPresenter,
        OnDetailFetchedListener,
        OnDownloadListener
{
    /* Interactor instance to implement Model View Presenter framework */
    DetailInteractor detailInteractor;

    /* instance of view to implement model view presenter framework */
    private DetailView detailView;

    public DetailPresenterImpl(DetailView detailView, DetailInteractor detailInteractor) {
        this.detailView = detailView;
        this.detailInteractor = detailInteractor;
    }

    /**
     * Called by the view to load the detail of a node. The interactor takes the split-screen
     * flag before the node and this presenter as its listener.
     */
    @Override
    public void fetchDetail(String contentDbName, String userDbName, PortalItemBaseNode node,
                            boolean splitScreen, int detailType) {
        detailView.showProgress();
        detailInteractor.fetchDetail(contentDbName, userDbName, splitScreen, node, detailType, this);
    }

    /**
     * Called by the view to record the download of a resource.
     */
    @Override
    public void notifyDatabaseOfDownload(String contentDbName, PortalItemResourceNode resource) {
        detailView.showProgress();
        detailInteractor.notifyDatabaseOfDownload(contentDbName, resource, this);
    }

    /**
     * Implementation of OnDetailFetchedListener, called by the interactor with the detail.
     */
    @Override
    public void onDetailFetched(DetailHolder detailHolder) {
        detailView.hideProgress();
        detailView.displayDetail(detailHolder);
    }

    /**
     * Implementations of OnDownloadListener. The interactor gives (maximum, count); the view
     * takes (count, maximum).
     */
    @Override
    public void onNodesExceeded(Integer maxAllowedNodes, Integer numUniqueNodes, PortalItemResourceNode resource) {
        detailView.hideProgress();
        detailView.nodesExceeded(numUniqueNodes, maxAllowedNodes, resource);
    }

    @Override
    public void onDownloadsExceeded(Integer maxAllowedDownloads, Integer numDownloads, PortalItemResourceNode resource) {
        detailView.hideProgress();
        detailView.downloadExceeded(numDownloads, maxAllowedDownloads, resource);
    }

    @Override
    public void onDatabaseUpdated(PortalItemResourceNode resource) {
        detailView.hideProgress();
        detailView.databaseUpdated(resource);
    }

    @Override
    public void onNoInternet(PortalItemResourceNode resource) {
        detailView.hideProgress();
        detailView.noInternet(resource);
    }
}
