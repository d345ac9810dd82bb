package com.ixvavik.mobile.android.mobileportal.coursedetail;

import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;

/**
 * Callback of DetailInteractor.requestDownloadUpdates for a changed download.
 */
public interface OnDownloadUpdateListener {

    /**
     * Called with a download whose state has changed.
     *
     * @param download the download record.
     */
    public void onDownloadUpdate(ResourceDownload download);
}
