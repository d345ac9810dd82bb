/*
 * Shows the selected sitting's downloaded and in-progress resources as a list and lets the user
 * open, cancel, restart or delete them. The list starts from the application model. DownloadTask
 * then rebuilds it from the "download" Couchbase view, attaching each entry's timestamp and
 * resource node. While the fragment is resumed, each "BroadcastDM" local broadcast reloads the
 * list from the model. Each refresh sets mDownloads and the adapter's item list to the same list,
 * so a removal through either shows in both. Tapping a row opens a video or PDF, the row's action
 * icon changes that download's state, and a contextual action mode cancels or deletes several
 * selected rows; as the DownloadView it also turns presenter callbacks into service starts or
 * limit dialogs.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.PDFReaderAct;
import com.ixvavik.mobile.android.mobileportal.activities.VideoPlayerActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.download.DownloadModule;
import com.ixvavik.mobile.android.mobileportal.download.DownloadNotifyPresenter;
import com.ixvavik.mobile.android.mobileportal.download.DownloadView;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

/**
 * Implements DownloadView, whose callbacks further down either start ResourceDownloadService or
 * show a download-limit dialog.
 */
public class FragmentDownloadManager extends BaseFragment implements DownloadView {

    /****************************** CLASS VARIABLES *******************************/
    public static final String TAG = "FragmentDownloadManager";
    /**
     * Crashlytics keys set when a tapped row's resource document is found in neither database, so
     * the report carries the failing download's string form.
     */
    private static final String CRASHLYTICS_KEY_RESOURCE_NULL = "PortalItemResourceNode is null";
    private static final String CRASHLYTICS_KEY_DOWNLOAD = "Download instance";

    public static final String INTENT_DOWNLOAD_LIST = "DownloadList";
    public static final String PARAM_TITLE = "title";
    public static final String BROADCAST_DB = "BroadcastDB";

    private static final String DATE_FORMAT = "dd MMM";
    private static final String TIME_FORMAT = "HH:mm";

    /****************************** CLASS VARIABLES *******************************/
    private List<ResourceDownload> mDownloads;
    /**
     * Created in onActivityCreated only when an activity is attached; it is first attached to the
     * list view in DownloadTask.onPostExecute.
     */
    private DownloadAdapter mAdapter;
    /**
     * Non-null only while the contextual delete/cancel bar is shown; onDestroyActionMode resets
     * it.
     */
    private ActionMode mActionMode;
    /**
     * The host activity, cast in onActivityCreated and used to set the toolbar title.
     */
    private TitleChangeListener mListener;
    private AlertDialog mCancelAlert;
    /**
     * Referenced from its own OK listener so the listener can dismiss it.
     */
    private AlertDialog mVideoAlert;

    /*****************************INJECTED DEPENDENCIES ****************************/
    @Inject
    DownloadNotifyPresenter mDownloadNotifyPresenter;

    /****************************** UI REFERENCES *******************************/
    private ListView mListView;
    /*  Placeholder text which will be displayed when the list is empty  */
    private TextView mPlaceholder;

    /****************************** UI REFERENCES *******************************/
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Callback for item selection when in ActionMode
     */
    private ActionMode.Callback mDeleteMode = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            if(getActivity() != null) {
                // Uses the same download_context menu as onCreateContextMenu, which holds both the
                // delete and the cancel actions handled below.
                android.view.MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.download_context, menu);
            }
            // Returning true shows the action mode even when no activity was available to inflate
            // the menu.
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete: unfinished downloads are only flagged as cancelled, while finished ones lose
            // both their database document and their file.
            if (item.getItemId() == R.id.menu_item_delete_download) {
                try {
                    // Calls getSelectedIds method from the DownloadAdapter
                    HashMap<String, Boolean> selectedIds = mAdapter.getSelectedIds();
                    // Captures all selected ids with a loop
                    final ListIterator<ResourceDownload> it = mDownloads.listIterator();
                    // Rows are removed through the iterator so the list can shrink while it is
                    // walked without a ConcurrentModificationException.
                    while (it.hasNext()) {
                        ResourceDownload download = it.next();
                        // The map holds Boolean objects, so the null check comes first to avoid
                        // unboxing a missing entry.
                        if(selectedIds.get(download.getId()) != null && selectedIds.get(download.getId())) {
                            // Progress is a fraction, so anything below 1 means the file is
                            // incomplete, e.g. 0.6 for a download that is 60% done.
                            if(download.getProgress() < 1) {
                                // The cancel flag is written to the download's document through
                                // update() before the row leaves the list.
                                download.setCancel(true);
                                download.update();
                                it.remove();
                                mAdapter.swapItems(mDownloads);
                            } else {
                                // A finished download's document is deleted and its file, named by
                                // getFileName() inside the app's private files directory, is
                                // removed too.
                                download.getDocument().delete();
                                it.remove();
                                if(getActivity() != null) {
                                    File filesDir = getActivity().getFilesDir();
                                    File filePath = new File(filesDir, download.getFileName());
                                    filePath.delete();
                                }
                                mAdapter.swapItems(mDownloads);
                            }
                        }
                    }
                    // The placeholder text becomes visible once the last row has gone.
                    if(mDownloads.size() > 0) {
                        mPlaceholder.setVisibility(View.INVISIBLE);
                    } else {
                        mPlaceholder.setVisibility(View.VISIBLE);
                    }
                } catch (CouchbaseLiteException e) {
                    // A database failure stops the loop part-way; rows already handled stay
                    // removed, and the selection is still cleared below.
                    e.printStackTrace();
                }
                // Remove selection after delete
                mAdapter.removeSelection();
                // Close the action mode
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.menu_item_cancel) {
                // Cancel: only unfinished downloads are cancelled, in the same way as in the
                // delete branch.
                try {
                    // Calls getSelectedIds method from the DownloadAdapter
                    HashMap<String, Boolean> selectedIds = mAdapter.getSelectedIds();
                    // Captures all selected ids with a loop
                    final ListIterator<ResourceDownload> it = mDownloads.listIterator();
                    while (it.hasNext()) {
                        ResourceDownload download = it.next();
                        if(selectedIds.get(download.getId()) != null && selectedIds.get(download.getId())) {
                            if(download.getProgress() < 1) {
                                download.setCancel(true);
                                download.update();
                                it.remove();
                                mAdapter.swapItems(mDownloads);
                            } else {
                                // Reaching a selected download that has already finished shows a
                                // warning and stops the loop, so later selected rows are left as
                                // they are.
                                showAlert();
                                break;
                            }
                        }
                    }
                    if(mDownloads.size() > 0) {
                        mPlaceholder.setVisibility(View.INVISIBLE);
                    } else {
                        mPlaceholder.setVisibility(View.VISIBLE);
                    }
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                // Remove selection after cancel
                mAdapter.removeSelection();
                // finish() triggers onDestroyActionMode, which clears the selection again and sets
                // mActionMode to null.
                mode.finish();
                return true;
            }
            // Any other menu item is not handled, and the action mode stays open.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The adapter can be missing if the fragment had no activity when it was set up.
            if(mAdapter != null) {
                mAdapter.removeSelection();
            }
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework that the menu needed no update.
            return false;
        }
    };

	/**
     * Broadcast receiver receiving the progress updates of the download service
     * Refreshes the adapter with the current download list
     */
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the model's current list rather than querying the database, and hands that
            // same list to the adapter so both stay in step.
            mDownloads = IxvaVikApplication.getModel().getDownloadList();
            mAdapter.swapItems(mDownloads);
        }
    };

    /**
     * Broadcast receiver for database updates
     * Refreshes the adapter with the current download list
     */
    private BroadcastReceiver mDatabaseUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDownloads = IxvaVikApplication.getModel().getDownloadList();
            mAdapter.swapItems(mDownloads);
        }
    };

    /*************************** LIFECYCLE METHODS ******************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mDownloads and the adapter, across configuration
        // changes; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    protected List<Object> getModules() {
        // Supplies BaseFragment with a DownloadModule built around this fragment; Arrays.asList
        // returns a fixed-size list.
        return Arrays.asList(new Object[]{
                new DownloadModule(this)
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent ignores the root element's layout parameters from the XML.
        View top = inflater.inflate(R.layout.fragment_download_manager, null);
        mListView = (ListView) top.findViewById(R.id.dm_recycler_view);
        mPlaceholder = (TextView) top.findViewById(R.id.dm_placeholder);
        mCoordinatorLayout = (CoordinatorLayout) top.findViewById(R.id.coordinatorLayout);
        return top;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an attached activity, neither the listener, the list nor the adapter is set up.
        if(getActivity() != null) {
            try {
                // The host must implement TitleChangeListener; otherwise the ClassCastException is
                // rethrown with a clearer message.
                mListener = (TitleChangeListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
            }

            mDownloads = IxvaVikApplication.getModel().getDownloadList();

            // The model may not have a list yet; an empty list keeps the adapter valid until
            // DownloadTask fills it.
            if(mDownloads == null) {
                mDownloads = new ArrayList<>();
            }

            mAdapter = new DownloadAdapter(getActivity(), mDownloads);

            // Set title
            mListener.changeTitle(getString(R.string.menu_download_mgr));
        }

        // Add ItemClick listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDownloads, which is the list the adapter shows.
                ResourceDownload item = mDownloads.get(position);
                if(item == null) {
                    return;
                }
                PortalItemResourceNode resourceNode = null;
                try {
                    // The resource is looked up first in the selected sitting's database, then in
                    // the "download" database; a document only counts if it has a current
                    // revision.
                    Document resourceDoc = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel()
                            .getSelectedSitting().getDatabaseName()).getDocument(item.getResourceID());
                    if(resourceDoc == null) {
                        resourceDoc = IxvaVikApplication.getDatabase("download")
                                .getDocument(item.getResourceID());
                    }
                    if(resourceDoc != null && resourceDoc.getCurrentRevision() != null) {
                        resourceNode = new PortalItemResourceNode(resourceDoc);
                    }
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                // With no resource node nothing opens, and the Crashlytics keys record the failure
                // for the next report.
                if(resourceNode == null) {
                    Crashlytics.setBool(CRASHLYTICS_KEY_RESOURCE_NULL, true);
                    Crashlytics.setString(CRASHLYTICS_KEY_DOWNLOAD, item.toString());
                    return;
                }
                // Only "recording" and "pdf" resources open; other types are ignored.
                if(resourceNode.getResource_type().equals("recording")) {
                    playVideo(resourceNode);
                } else if (resourceNode.getResource_type().equals("pdf")) {
                    openPDF(resourceNode);
                }
            }
        });

        // Pull all downloads in the database asynchronously
        new DownloadTask().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if(getActivity() != null) {
            // The receiver is registered only while resumed, so it gets no broadcasts while the
            // fragment is paused; onPause unregisters it.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadUpdateReceiver,
                    new IntentFilter("BroadcastDM"));
        }
        if (mAdapter != null) {
            // Redraws the rows on return, because statuses may have changed while no broadcasts
            // were being received.
            mAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadUpdateReceiver);
        }
        super.onPause();
    }

    /*************************** UTILITY METHODS ******************************/
    /**
     * Work out the position in the arraylist of a certain id
     * @param idToFind
     * @return position
     */
    private int getPositionInList(String idToFind) {
        for(int i = 0; i<mDownloads.size(); i++) {
            if(mDownloads.get(i).getId().equals(idToFind)) {
                return i;
            }
        }
        return -1; //means not found
    }

    /**
     * Mutates appearance of list items when check is toggled
     * @param position id of the toggled item
     */
    private void onListItemCheck(String position) {
        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null) {
            // There are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mDeleteMode);
        } else if (!hasCheckedItems && mActionMode != null) {
            // There no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null)
            mActionMode.setTitle(getString(R.string.cab_title, mAdapter.getSelectedCount()));
    }

    /**
     * Starts intent to open PDFReaderAct Activity
     */
    private void openPDF(PortalItemResourceNode node) {
        // Sends an analytics event with the node's title, then gives the PDF reader the resource
        // URL under KEY_PDF_URL.
        if(getActivity() != null) {
            Utils.trackEvent(getActivity(),
                    getString(R.string.ga_event_action_download_pdf), node.getTitle(), null);
            Intent downloadPDF = new Intent(getActivity(), PDFReaderAct.class);
            downloadPDF.putExtra("KEY_PDF_URL", node.getResource_url());
            startActivity(downloadPDF);
        }
    }

    /**
     * Starts intent to open VideoPlayerActivity
     */
    private void playVideo(PortalItemResourceNode node) {
        if(getActivity() == null) {
            return;
        }
        Utils.trackEvent(getActivity(),
                getString(R.string.ga_event_action_download_recording), node.getTitle(), null);

        Intent downloadVideo = new Intent(getActivity(), VideoPlayerActivity.class);

        // The local copy is used only when the model's download map has an entry for this node
        // whose status is STATUS_SUCCESSFUL.
        ResourceDownload download = IxvaVikApplication.getModel().getDownloadMap() == null ? null
                : IxvaVikApplication.getModel().getDownloadMap().get(node.getId());
        // A missing entry is treated as paused and a null status as failed, so either case falls
        // through to the remote URL below.
        Integer status = download == null ? DownloadManager.STATUS_PAUSED : download.getStatus();
        status = status == null ? DownloadManager.STATUS_FAILED : status;

		// For example, with STATUS_RUNNING the file is incomplete, so KEY_VIDEO_REMOTE_URL is set
		// to the secure URL when present, or else to the resource URL.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			downloadVideo.putExtra("KEY_VIDEO_URL", node.getResource_url());
		} else {
			downloadVideo.putExtra("KEY_VIDEO_REMOTE_URL", node.getSecureUrl()!=null ? node.getSecureUrl() : node.getResource_url());
		}

        //In case it was a brightcove video put in the other params
        if(node.getBrightcoveId() != null) {
            // Brightcove details are added only when the node has a Brightcove id.
            addBrightCoveData(node, downloadVideo);
        }
        // Size, tracking name and node id are added for every video, whether it is streamed or
        // local.
        downloadVideo.putExtra("KEY_VIDEO_WIDTH", node.getVideoWidth());
        downloadVideo.putExtra("KEY_VIDEO_HEIGHT", node.getVideoHeight());
        downloadVideo.putExtra("KEY_VIDEO_TRACKING_FILENAME", node.getTitle());
        downloadVideo.putExtra("KEY_RESOURCE_NODE_ID", node.getId());
        startActivity(downloadVideo);
    }

    /**
     * Copies the node's five Brightcove values onto the intent, each under its own KEY_BRIGHTCOVE_
     * extra.
     */
    private void addBrightCoveData(PortalItemResourceNode node, Intent downloadVideo) {
        downloadVideo.putExtra("KEY_BRIGHTCOVE_ID", node.getBrightcoveId());
        downloadVideo.putExtra("KEY_BRIGHTCOVE_ACCT", node.getBrightcoveAcct());
        downloadVideo.putExtra("KEY_BRIGHTCOVE_CLIENT_ID", node.getBrightcoveClientId());
        downloadVideo.putExtra("KEY_BRIGHTCOVE_CLIENT_SECRET", node.getBrightcoveClientSecret());
        downloadVideo.putExtra("KEY_BRIGHTCOVE_PLAYER_ID", node.getBrightcovePlayerId());
    }

    /**
     * Instantiates a custom context menu for use on an item in the adapter
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if(getActivity() != null) {
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.download_context, menu);
        }
    }

    /**
     * Returns a reference to the current ActionMode
     * @return
     */
    public ActionMode getActionMode() {
        // Null when no contextual action mode is active.
        return mActionMode;
    }

    /**
     * Alerts the user that the recording being cancelled has already been completely downloaded
     */
    private void showAlert() {
        // Shown from the cancel action when a selected download has already finished; an attached
        // activity is needed to build the dialog.
        mCancelAlert = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon_warning_triangle)
                .setTitle(getString(R.string.cancel_alert_title))
                .setMessage(getString(R.string.cancel_alert_message))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        mCancelAlert.show();
    }

    /*************************** DOWNLOADVIEW METHODS ******************************/
    @Override
    public void noInternet(PortalItemResourceNode resource) {

    }

    @Override
    public void databaseUpdated(PortalItemResourceNode resource) {
        // Both branches end in the same service request, so recordings and other resources are
        // queued alike.
        if("recording".equals(resource.getResource_type())) {
            IxvaVikApplication.getModel().getSelectedSitting().getMaxAllowedVideoDownloads();
            requestDownload(resource.getId());
        } else {
            requestDownload(resource.getId());
        }
    }

    @Override
    public void downloadExceeded(Integer numDownloads, Integer maxDownloads, PortalItemResourceNode node) {
        // Passes the limit before the count to match showAlert's parameter order; e.g. with 3 of 3
        // allowed downloads, the title is formatted with 3 and the message with the node title and
        // 3.
        showAlert(maxDownloads, numDownloads, node, R.string.video_downloads_title,
                R.string.video_downloads_message);
    }

    @Override
    public void nodesExceeded(Integer numNodes, Integer maxNodes, PortalItemResourceNode node) {
        // Same dialog as downloadExceeded but with the node-limit strings: numNodes fills the
        // title and maxNodes fills the message.
        showAlert(maxNodes, numNodes, node, R.string.video_nodes_title,
                        R.string.video_nodes_exceeded_message);
    }

    /**
     * Requests downloading of the resource
     * @param resourceId
     */
    private void requestDownload(String resourceId) {
        // Each call starts ResourceDownloadService with the id in the "resourceId" extra; nothing
        // is started without an attached activity.
        if(getActivity() != null) {
            Intent downloadIntent = new Intent(getActivity(), ResourceDownloadService.class);
            downloadIntent.putExtra("resourceId", resourceId);
            getActivity().startService(downloadIntent);
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    /*************************** UTILITY METHODS ******************************/
    /**
     * Alerts the user that a download limit has been exceeded
     */
    private void showAlert(int maxDownloads, int numDownloads, PortalItemResourceNode node,
                           int title, int message) {
        // Logs the node and both counts to Crashlytics before the dialog is shown, so a later
        // report carries them.
        Crashlytics.log("MPA-1080 resourceNode: " + node.toString());
        Crashlytics.log("MPA-1080 max dls: " + maxDownloads + " num dls: " + numDownloads +
                " title id: " + title + " msg id: " + message);
        // The title string is formatted with the current count, and the message with the node
        // title and the limit.
        mVideoAlert = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon_warning_triangle)
                .setTitle(getString(title, numDownloads))
                .setMessage(getString(message, node.getTitle(), maxDownloads))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener reads the mVideoAlert field, so it acts on the limit dialog
                        // created most recently.
                        if (mVideoAlert.isShowing()) {
                            mVideoAlert.dismiss();
                        }
                    }
                })
                .create();
        mVideoAlert.show();
    }

    /**
     * Reports whether ResourceDownloadService is among the running services, asking for the whole
     * list with Integer.MAX_VALUE; it returns false without an activity.
     */
    private boolean isDownloadServiceRunning() {
        if(getActivity() == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ResourceDownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*************************** DOWNLOADTASK CLASS ******************************/
    private class DownloadTask extends AsyncTask<Void, Void, List<ResourceDownload>> {

        @Override
        protected List<ResourceDownload> doInBackground(Void... params) {
            // The list starts empty, so a database failure still returns a list, which may be
            // empty or only partly enriched.
            List<ResourceDownload> downloads = new ArrayList<>();
            try {
                // Three databases are used: "download" for the entries, the sitting's user-data
                // database for timestamps, and the sitting database for resource nodes.
                Database downloadDb = IxvaVikApplication.getDatabase("download");
                Database userDataDb = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().
                        getSelectedSitting().getUserData_database_name());
                Database sittingsDb = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().
                        getSelectedSitting().getDatabaseName());
                com.couchbase.lite.View view = downloadDb.getView("downloadview");
                // A view with no rows is rebuilt through DBUtils and fetched again before it is
                // queried.
                if (view.getTotalRows() <= 0) {
                    //If the view has no rows, recreate it
                    DBUtils.createDownloadView(downloadDb);
                    view = downloadDb.getView("downloadview");
                }
                Query query = view.createQuery();
                QueryEnumerator result = query.run();
                // Turns the query rows into ResourceDownload items for the selected sitting.
                downloads = DBUtils.buildDownloadList(result, IxvaVikApplication.getModel().
                        getSelectedSitting());
                for (ResourceDownload item : downloads) {
                    // A null id, or a document with no current revision, leaves the timestamp or
                    // resource unset; bindDownload later retries the resource lookup.
                    if (item.getTimestampID() != null) {
                        Document doc = userDataDb.getDocument(item.getTimestampID());
                        if (doc != null && doc.getCurrentRevision() != null) {
                            item.setTimestamp(new PortalItemResourceTimestamp(doc));
                        }
                    }
                    if (item.getResourceID() != null) {
                        Document doc = sittingsDb.getDocument(item.getResourceID());
                        if (doc != null && doc.getCurrentRevision() != null) {
                            item.setResource(new PortalItemResourceNode(doc));
                        }
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return downloads;
        }

        @Override
        protected void onPostExecute(List<ResourceDownload> downloads) {
            // Runs on the main thread: the new list replaces mDownloads and the adapter's items
            // together, and the adapter is attached to the list view here.
            mDownloads = downloads;
            mAdapter.swapItems(downloads);
            mListView.setAdapter(mAdapter);
            // Shows the placeholder text when the query produced no downloads.
            if(downloads != null && downloads.size() > 0) {
                mPlaceholder.setVisibility(View.INVISIBLE);
            } else {
                mPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /*************************** DOWNLOADADAPTER CLASS ******************************/
    private class DownloadAdapter extends ArrayAdapter<ResourceDownload> {

        /**
         * The adapter reads rows from this field rather than from ArrayAdapter's own storage,
         * which is why getCount and getItem are overridden; swapItems replaces it.
         */
        private List<ResourceDownload> mItems;
        private Context mContext;
        /**
         * Keyed by download id; only selected ids are stored, each mapped to true, so the map's
         * size is the selection count.
         */
        private HashMap<String, Boolean> mSelectedItemIds;

        public DownloadAdapter(Context context, List<ResourceDownload> items) {
            super(context, R.layout.layout_download_item, items);
            this.mContext = context;
            mSelectedItemIds = new HashMap<>();
            this.mItems = items;
        }

        /**
         * Toggles the selection state of an item
         * @param id
         */
        public void toggleSelection(String id) {
            // An id with no entry becomes selected, and an entry set to true becomes deselected.
            boolean select = mSelectedItemIds.get(id) == null ?
                    true : !mSelectedItemIds.get(id);
            selectView(id, select);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ResourceDownload getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Unselects all items
         */
        public void removeSelection() {
            // A fresh map drops every selection, while a map handed out earlier by getSelectedIds
            // keeps its old contents.
            mSelectedItemIds = new HashMap<>();
            notifyDataSetChanged();
        }

        /**
         * Updates selection
         * @param id
         * @param value
         */
        public void selectView(String id, boolean value) {
            // Deselection removes the key instead of storing false, which keeps getSelectedCount
            // accurate.
            if (value) {
                mSelectedItemIds.put(id, value);
            } else {
                mSelectedItemIds.remove(id);
            }
            notifyDataSetChanged();
        }

        /**
         * Gets the number of item ids in the hashmap
         * @return
         */
        public int getSelectedCount() {
            return mSelectedItemIds.size();
        }

        /**
         * Returns the selection hashmap
         * @return hashmap of item ids
         */
        public HashMap<String, Boolean> getSelectedIds() {
            // Returns the live map, not a copy.
            return mSelectedItemIds;
        }

        /**
         * Swap the contents of the adapter with a new list
         * @param downloads
         */
        public void swapItems(List<ResourceDownload> downloads) {
            // The list is stored by reference, so later changes to it, such as removals from
            // mDownloads, appear after the next notifyDataSetChanged.
            mItems = downloads;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DownloadHolder holder;
            // A recycled row view is reused; a new one is inflated only when none is given.
            if(v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_download_item, parent, false);
            }

            // A new holder is built on every call, which looks up the child views again.
            holder = new DownloadHolder(v);

            ResourceDownload item = getItem(position);
            holder.bindDownload(item);
            int color = ContextCompat.getColor(mContext, R.color.fitch_purple_tint_1);
            String id = item.getId();
            // A selected row, whose id maps to true, gets a purple tint; all others are set
            // transparent, so a recycled view loses an old highlight.
            v.setBackgroundColor(mSelectedItemIds.get(id) != null &&
                    mSelectedItemIds.get(id) ? color : Color.TRANSPARENT);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when rows are removed.
            return position;
        }
    }

    /*************************** DOWNLOADHOLDER CLASS ******************************/
    /**
     * ViewHolder pattern which manages the list view items
     */
    private class DownloadHolder implements View.OnClickListener {

        /***************** VIEW REFERENCES *******************/
        private final ImageView mIconIV;
        private final TextView mTitleTV;
        private final TextView mTimeDateTV;
        private final TextView mFileSizeTV;
        private final ImageView mResourceIconIV;
		private final ProgressBar mProgressBar;
        private final RelativeLayout mResourceIconClickArea;
        private final TextView mStatusTv;

        /**
         * Set the first time this holder shows the encrypting state, so the switch to an
         * indeterminate bar happens once per holder.
         */
        private boolean mIsEncrypting;
        /**
         * The download most recently bound, which the action icon's click handler acts on.
         */
        private ResourceDownload mDownload;

        public DownloadHolder(View view) {
            mIconIV = (ImageView) view.findViewById(R.id.download_icon);
            mTitleTV = (TextView) view.findViewById(R.id.download_title);
            mTimeDateTV = (TextView) view.findViewById(R.id.download_timedate);
            mFileSizeTV = (TextView) view.findViewById(R.id.download_size);
            mResourceIconIV = (ImageView) view.findViewById(R.id.resource_download_icon);
			mProgressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            mResourceIconClickArea = (RelativeLayout) view.findViewById(R.id.resource_download_click_area);
            mStatusTv = (TextView) view.findViewById(R.id.download_status);
        }

        /**
         * Populates the views within a single list ViewHolder
         * @param downloadItem
         */
        public void bindDownload(final ResourceDownload downloadItem) {
            // The status text is hidden for every row.
            mStatusTv.setVisibility(View.GONE);
            // Retrieve resource node
            if(downloadItem.getResource() == null) {
                // A missing resource node is loaded with the same two-database lookup as the row
                // click handler and cached on the item, so later binds skip the query.
                try {
                    Document resourceDoc = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel()
                            .getSelectedSitting().getDatabaseName()).getDocument(downloadItem.getResourceID());
                    if(resourceDoc == null) {
                        resourceDoc = IxvaVikApplication.getDatabase("download")
                                .getDocument(downloadItem.getResourceID());
                    }
                    // The type icon is set only when a node is found.
                    if(resourceDoc != null && resourceDoc.getCurrentRevision() != null) {
                        downloadItem.setResource(new PortalItemResourceNode(resourceDoc));
                        displayResourceIcon(downloadItem.getResource());
                    }
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
            } else {
                displayResourceIcon(downloadItem.getResource());
            }
            mTitleTV.setText(downloadItem.getTitle());
            // The date text comes from Utils using the entry's timestamp, which DownloadTask may
            // have left unset.
            mTimeDateTV.setText(Utils.printLastAccessedDate(downloadItem.getTimestamp(), getActivity()));
            // The size is converted to int before formatting; displayFileSize picks the unit.
            mFileSizeTV.setText(displayFileSize(downloadItem.getFileSize().intValue()));
            mDownload = downloadItem;
            // This holder handles clicks on the icon area and acts on mDownload.
            mResourceIconClickArea.setOnClickListener(this);

            // The action icon and the progress bar are then set from the download's status.
            updateProgress(downloadItem, mProgressBar, mResourceIconIV);
        }

        private void displayResourceIcon(PortalItemResourceNode resource) {
            // Only "recording" gets the film icon; every other type shows the PDF icon.
            if (resource.getResource_type().equals("recording")) {
                mIconIV.setImageResource(R.drawable.ic_fa_film);
            } else {
                mIconIV.setImageResource(R.drawable.ic_fa_file_pdf_o);
            }
        }

        private String getStatus(int code) {
            switch (code) {
                case DownloadManager.STATUS_PAUSED:
                    return "Paused";
                case DownloadManager.STATUS_PENDING:
                    return "Pending";
                case DownloadManager.STATUS_RUNNING:
                    return "Running";
                case DownloadManager.STATUS_SUCCESSFUL:
                    return "Successful";
                case DownloadManager.STATUS_FAILED:
                    return "Failed";
                case ResourceDownload.STATUS_CANCELLED:
                    return "Cancelled";
                case ResourceDownload.STATUS_ENCRYPTING:
                    return "encrypting";
                default: return "Unknown: " + code;
            }
        }

        /**
         * Returns formatted timestamp for date/time display in list view
         * @param stamp
         * @return
         */
        private String timeAsString(Long stamp) {
            Calendar now = Calendar.getInstance();
            Calendar timestamp = Calendar.getInstance();
            timestamp.setTimeInMillis(stamp);
            SimpleDateFormat sdf;
            if(sameDay(now, timestamp)) {
                //Just display time
                sdf = new SimpleDateFormat(TIME_FORMAT);
            } else {
                //Just display month and day
                sdf = new SimpleDateFormat(DATE_FORMAT);
            }
            return sdf.format(timestamp.getTime());
        }

        /**
         * Returns formatted file size for display in list view
         * @param size
         * @return
         */
        private String displayFileSize(int size) {
            // Sizes above one mebibyte (1,048,576 bytes) are shown in MB and the rest in kB, both
            // to one decimal place; e.g. 3,670,016 bytes gives 3.5, so "3.5MB", while 512,000
            // bytes is about 0.49 MB and becomes 512000 / 1024 = "500.0kB".
            int m = 1024 * 1024;
            double mb = (double) size / m;
            // Exactly 1,048,576 bytes gives mb == 1, which fails this test, so it shows as
            // "1024.0kB".
            if(mb > 1) {
                return String.valueOf(round(mb, 1)) + "MB";
            } else {
                return String.valueOf(round(size / 1024.0, 1)) + "kB";
            }
        }

        private double round(double value, int places) {
            // Scales up, rounds to the nearest whole number and scales back: round(3.456, 1) uses
            // p = 10, 34.56 rounds to 35, and the result is 3.5.
            double p = (int) Math.pow(10, places);
            return (double) Math.round(value * p) / p;
        }

        private boolean sameDay(Calendar now, Calendar timestamp) {
            return (now.get(Calendar.YEAR) == timestamp.get(Calendar.YEAR)) &&
                    now.get(Calendar.MONTH) == timestamp.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == timestamp.get(Calendar.DAY_OF_MONTH);
        }

        private void updateProgress(ResourceDownload downloadItem, ProgressBar progressBar, ImageView imageView) {
            //Update the action icon and progress bar for the current status
            switch(downloadItem.getStatus()) {
                // Each status case sets only the views it names.
                case DownloadManager.STATUS_PENDING:
                    imageView.setImageResource(R.drawable.ic_action_stop);
                    break;
                case DownloadManager.STATUS_FAILED:
                    imageView.setImageResource(R.drawable.ic_exclamation);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // Encrypting
                case ResourceDownload.STATUS_ENCRYPTING:
                    // The bar switches to indeterminate and the action icon is hidden; the
                    // SUCCESSFUL case makes the icon visible again.
                    if(!mIsEncrypting) {
                        progressBar.setIndeterminate(true);
                        imageView.setVisibility(View.INVISIBLE);
                        mIsEncrypting = true;
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    imageView.setImageResource(R.drawable.ic_action_pause);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    progressBar.setVisibility(View.VISIBLE);
                    // Progress is a fraction, so 0.425 becomes 42.5, which the cast truncates to
                    // 42 for the bar.
                    Double progress = downloadItem.getProgress() * 100;
                    if(progress !=  null) {
                        progressBar.setProgress((int) progress.doubleValue());
                    }
                    imageView.setImageResource(R.drawable.ic_action_stop);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_trash);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Acts on an icon click according to status: pending or running downloads are cancelled,
         * paused or failed ones go back to the presenter, and finished ones are deleted; any other
         * status does nothing.
         */
        private void requestDownload() {
            //If completed, delete. If in progress, cancel. If paused or failed, restart download.
            switch(mDownload.getStatus()) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    // A pending or running download that already shows full progress is left
                    // alone.
                    if(mDownload.getProgress() < 1) {
                        mDownload.setCancel(true);
                        try {
                            mDownload.update();
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        } finally {
                            // Placed in finally, so the icon and the bar reset even when saving
                            // the cancel flag fails.
                            mResourceIconIV.setImageResource(R.drawable.ic_cloud_download);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_FAILED:
                    // The icon chosen depends on whether ResourceDownloadService is already
                    // running.
                    if(isDownloadServiceRunning()) {
                        mResourceIconIV.setImageResource(R.drawable.ic_media_pause);
                    } else {
                        mResourceIconIV.setImageResource(R.drawable.ic_action_stop);
                    }
                    // The presenter is given the selected sitting's database name and the cached
                    // resource node.
                    mDownloadNotifyPresenter.notifyDatabaseOfDownload(IxvaVikApplication.getModel()
                            .getSelectedSitting().getDatabaseName(), mDownload.getResource());
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    try {
                        // The document is deleted first; a failure there is printed, and the file
                        // and row are still removed.
                        mDownload.getDocument().delete();
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                    if(getActivity() != null) {
                        File filesDir = getActivity().getFilesDir();
                        File filePath = new File(filesDir, mDownload.getFileName());
                        filePath.delete();
                    }
                    mResourceIconIV.setImageResource(R.drawable.ic_cloud_download);
                    // Removing the item from mDownloads also removes it from the adapter, which
                    // holds the same list.
                    mDownloads.remove(mDownload);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            requestDownload();
        }
    }

    /********************* INTERFACE ********************/

    /**
     * Implemented by the host activity to update the title
     */
    public interface TitleChangeListener {
        /**
         * Called from onActivityCreated with the download manager's menu title.
         */
        public void changeTitle(String title);
    }
}
