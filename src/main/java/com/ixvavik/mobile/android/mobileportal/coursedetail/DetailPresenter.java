package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Presenter of the detail pane (FragmentMasterListResources). It lets the fragment work with
 * any implementing class rather than the concrete presenter (same role as login.LoginPresenter).
 */
public interface DetailPresenter {

    /**
     * Fetches the detail (texts, html, videos, PDFs, question count and so on) of a node. The
     * result is handed to DetailView.displayDetail.
     *
     * @param contentDbName  name of the sitting's content database.
     * @param userDbName     name of the sitting's user-data database.
     * @param node           the node whose detail is shown.
     * @param splitScreen    true when two panes are shown, so videos and PDFs are paired per row.
     * @param detailType     filter code of objects.DetailListFilter (0 all, 1 text, 2 html, ...).
     */
    public void fetchDetail(String contentDbName, String userDbName, PortalItemBaseNode node,
                            boolean splitScreen, int detailType);

    /**
     * Records a download request for a resource in the "download" database. The outcome comes
     * back through DetailView.databaseUpdated, noInternet, downloadExceeded or nodesExceeded.
     *
     * @param contentDbName name of the sitting's content database.
     * @param resource      the resource to download.
     */
    public void notifyDatabaseOfDownload(String contentDbName, PortalItemResourceNode resource);
}
