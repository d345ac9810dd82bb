package com.ixvavik.mobile.android.mobileportal.resources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;

import java.io.File;

/**
 * Relays the progress and status changes of resource downloads (made by
 * ResourceDownloadService) to the screens: the local broadcasts "BroadcastDetail" (read by
 * FragmentMasterListResources) and "BroadcastDM" (read by FragmentDownloadManager), and the
 * callbacks of the one registered ResourceDownloadManagerInterface. One instance is kept by the
 * Model (Model.getDownloadManager()).
 */
public class ResourceDownloadManager {

    /** Local broadcast action read by the detail pane; the extras are named below. */
    public static final String BROADCAST_DETAIL = "BroadcastDetail";
    /** Local broadcast action read by the download manager; it carries no extras. */
    public static final String BROADCAST_DM = "BroadcastDM";

    public static final String EXTRA_BROADCAST_TYPE = "BroadcastType";
    public static final String EXTRA_RESOURCE_ID = "resourceId";
    public static final String EXTRA_RESOURCE_TYPE = "resourceType";
    public static final String EXTRA_PROGRESS = "progress";

    /** Values of the BroadcastType extra. */
    public static final String UPDATE_DOWNLOAD_PROGRESS = "UPDATE_DOWNLOAD_PROGRESS";
    public static final String UPDATE_ENCRYPTION_PROGRESS = "UPDATE_ENCRYPTION_PROGRESS";
    public static final String UPDATE_DOWNLOAD_CANCELLED = "UPDATE_DOWNLOAD_CANCELLED";
    public static final String UPDATE_DOWNLOAD_ERROR = "UPDATE_DOWNLOAD_ERROR";

    private Context mContext;
    private ResourceDownloadManagerInterface mCallbackListener;

    public ResourceDownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Checks whether a local file exists.
     *
     * @param path absolute path of the file.
     * @return true if there is a file at that path.
     */
    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Sets the one listener that receives the download callbacks; it replaces any earlier one.
     *
     * @param listener the listener, or null for none.
     */
    public void setCallbackListener(ResourceDownloadManagerInterface listener) {
        mCallbackListener = listener;
    }

    /**
     * Publishes a change of a download: sends "BroadcastDetail" with the broadcast type, the
     * resource id and type and the progress, then "BroadcastDM", then calls downloadUpdated of
     * the listener. Must be called on the main thread.
     *
     * @param download      the download record (with its resource set).
     * @param broadcastType one of the UPDATE_* values.
     * @param progress      download or encryption progress, 0 to 1.
     */
    public void publishDownloadUpdate(ResourceDownload download, String broadcastType, double progress) {
        Intent intent = new Intent(BROADCAST_DETAIL);
        intent.putExtra(EXTRA_BROADCAST_TYPE, broadcastType);
        intent.putExtra(EXTRA_RESOURCE_ID, download.getResourceID());
        intent.putExtra(EXTRA_RESOURCE_TYPE, download.getFileType());
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_DM));

        if (mCallbackListener != null && download.getResource() != null) {
            mCallbackListener.downloadUpdated(download);
        }
    }

    /**
     * Tells the listener that the status of a download has changed. Must be called on the main
     * thread.
     */
    public void publishStatusChanged() {
        if (mCallbackListener != null) {
            mCallbackListener.resourceDownloadStatusChanged();
        }
    }

    /**
     * Implemented by the screen that shows download states (FragmentMasterListResources).
     */
    public interface ResourceDownloadManagerInterface {

        /**
         * Called when the status of a download has changed.
         */
        public void resourceDownloadStatusChanged();

        /**
         * Called with a download whose progress or status has changed; its resource is set.
         *
         * @param resourceDownload the download record.
         */
        public void downloadUpdated(ResourceDownload resourceDownload);
    }
}
