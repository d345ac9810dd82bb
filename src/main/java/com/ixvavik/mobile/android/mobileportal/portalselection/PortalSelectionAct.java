/*
 * Shows the user's course sittings in a list and moves each one from download to launch. Sittings
 * arrive in deliveredSittings, which builds PortalAdapter over the same list held in mSittings. A
 * tap on a row branches on the sitting's status to start SittingDownloadService, open the course
 * or leave the screen. Download and sync progress come back as "REPLICATION_COMPLETE" broadcasts,
 * which mReplicationReceiver turns into row updates or error dialogs while the screen is not
 * paused. The receiver is registered in deliveredSittings and on each download start, and
 * unregistered in onPause, on connection loss and on logout.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.Constants;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.BaseActivity;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.databases.SittingDownloadService;
import com.ixvavik.mobile.android.mobileportal.databases.SyncerService;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.login.LoginAct;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.views.DividerItemDecoration;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PortalSelectionAct extends BaseActivity implements PortalView {
    //Attributes.
    private List<Sitting> mSittings;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PortalAdapter mAdapter;
    private ProgressBar mProgressBar;



    /**
     * Objects.
     */
    @Inject
    PortalPresenter mPortalPresenter;
    /**
     * Static, so every instance of this screen shares it. It is set in onPause and cleared in
     * onResume. While it is true, the receiver still shows model errors but ignores progress,
     * cancel and completion broadcasts.
     */
    private static boolean mIsPaused;
    /**
     * Keeps the last error dialog so that showError does not stack a second one over a dialog that
     * is still on screen.
     */
    private AlertDialog mErrorDialog;

    /**
     * Overrides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate this screen.
        setContentView(R.layout.act_portal_selection);

        // Retrieve all the Views to manipulate.
        mRecyclerView = (RecyclerView) findViewById(R.id.portal_recycler_view);

        // Layout manager.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mProgressBar = (ProgressBar) findViewById(R.id.portal_progress_bar);
        mProgressBar.setIndeterminate(true);
        // Hidden until a download or launch starts. INVISIBLE keeps its layout space, so the list
        // does not shift when the bar appears.
        mProgressBar.setVisibility(View.INVISIBLE);

        // Set touch listener to check if View is clicked.
        mRecyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(this, mRecyclerView, new IViewHolderClicks() {
            // Acts on a tap according to the sitting's status. Status 0 starts a download, 2 opens
            // the course and 3 closes this screen. Status 5, 1 and 4 ignore the tap, so a queued,
            // loading or expired row cannot be started again.
            @Override
            public void onItemClick(final View view, final int position) {
                final Sitting sitting = mSittings.get(position);

                switch(sitting.getStatus()) {
                    case Sitting.STATUS_NOT_LOADED: // Ready to download.
                        if(Utils.isOnline(view.getContext())) {
                            showProgress();
                            // Marks the sitting queued and saves it before the service starts, so
                            // a second tap on this row falls into the empty case 5. A failed save
                            // is only logged, and the download still starts.
                            sitting.setStatus(Sitting.STATUS_QUEUED);
                            try {
                                sitting.update();
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }
                            // The receiver is also registered here, next to the one in
                            // deliveredSittings, so that this download's broadcasts are heard. A
                            // failed registration is logged and does not stop the download.
                            try {
                                if (mReplicationReceiver != null) {
                                    ContextCompat.registerReceiver(PortalSelectionAct.this, mReplicationReceiver,
                                            new IntentFilter("REPLICATION_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                                }
                            }  catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            // The row position and document id go to the service as extras; the
                            // receiver reads extras with the same names, listPosition and
                            // sittingID, from incoming broadcasts.
                            startDownloadService(position, sitting);
                            mAdapter.notifyItemChanged(position);
                        } else {
                            // With no connection nothing changes, and the -99 no-connection
                            // message is shown.
                            showError(Errors.ERROR_NO_CONNECTION);
                        }
                        break;
                    case Sitting.STATUS_QUEUED: // Queued.
                        break;
                    case Sitting.STATUS_LOADING: // Loading.
                        break;
                    case Sitting.STATUS_LOADED: // Can start.
                        showProgress();
                        loadContent(position, sitting);
                        break;
                    case Sitting.STATUS_REVERIFY: // Login again.
                        finish();
                        break;
                    case Sitting.STATUS_EXPIRED: // Expired.
                        break;
                }
            }

            // A long press acts only on a ready sitting (status 2). After the user confirms, and
            // only while online, the sitting's own database is deleted and the row returns to
            // status 0, ready to download. The new status is saved to the sitting document.
            @Override
            public void onLongItemClick(View view, final int position) {
                final Sitting sitting = mSittings.get(position);
                if(sitting.getStatus() == Sitting.STATUS_LOADED) {
                    new AlertDialog.Builder(PortalSelectionAct.this)
                            .setTitle("")
                            .setMessage("Do you want to delete this course?")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(Utils.isOnline(PortalSelectionAct.this)) {
                                        try {
                                            IxvaVikApplication.getDatabase(sitting.getDatabaseName()).delete();
                                            sitting.setStatus(Sitting.STATUS_NOT_LOADED);
                                            sitting.update();
                                            mAdapter.notifyItemChanged(position);
                                        } catch (CouchbaseLiteException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        showError(Errors.ERROR_NO_CONNECTION);
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            }
        }));
    }


    /**
     * Asks whether to turn on fingerprint security. Enable stores true under
     * AppMenuFragment.KEY_SECURITY; Cancel only closes the dialog and leaves the setting as it
     * was.
     */
    private void showFingerprintDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Fingerprint security")
                .setIcon(R.drawable.ic_fp_40px)
                .setMessage("Do you want to enable Fingerprint?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.saveBoolean(PortalSelectionAct.this, AppMenuFragment.KEY_SECURITY, true);
                    }
                })
                .create()
                .show();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. That
     * happens when the receiver was already removed on connection loss or was never registered.
     * The exception is caught and logged so that pausing still completes.
     */
    @Override
    protected void onPause() {
        mIsPaused = true;
        try {
            if (mReplicationReceiver != null) {
                unregisterReceiver(mReplicationReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        mIsPaused = false;

        super.onResume();
        // Sittings are fetched again on every resume for the username held in the application
        // model. The list on screen is built only in deliveredSittings.
        mPortalPresenter.fetchSittings(IxvaVikApplication.getModel().getUsername());
    }


    /**
     * Starts SyncerService for one sitting. mode carries the sync type (loadContent passes
     * "continuous"), and listPosition and sittingID identify the row.
     */
    private void startDatabaseAndLogin(String startType, int position, Sitting sitting) {
        Intent intent = new Intent(this, SyncerService.class);
        intent.putExtra("mode", startType);
        intent.putExtra("listPosition", position);
        intent.putExtra("sittingID", sitting.get_id());
        startService(intent);
    }

    /**
     * Starts SittingDownloadService for one sitting, identified by its list position and its
     * document id.
     */
    private void startDownloadService(int position, Sitting sitting) {
        Intent intent = new Intent(this, SittingDownloadService.class);
        intent.putExtra("listPosition", position);
        intent.putExtra("sittingID", sitting.get_id());
        startService(intent);
    }

    /**
     * Callback for taps on list rows. It receives the tapped view and the row's adapter position,
     * which indexes mSittings.
     */
    public static interface IViewHolderClicks {
        public void onItemClick(View view, int position);
        public void onLongItemClick(View view, int position);
    }

    private void loadContent(int position, Sitting sitting) {
        // Continuous sync starts only when no syncer exists or the existing one is not
        // replicating, so opening a course does not start a second replication.
        if(IxvaVikApplication.getModel().getSyncer() == null || !IxvaVikApplication.getModel().getSyncer().isAlreadyReplicating()) {
            startDatabaseAndLogin("continuous", position, sitting);
        }
        // The chosen sitting and its index are stored in the application model before
        // CourseContentActivity starts.
        IxvaVikApplication.getModel().setSelectedSittingIndex(position);
        IxvaVikApplication.getModel().setSelectedSitting(sitting);
        startActivity(new Intent(PortalSelectionAct.this, CourseContentActivity.class));
    }

    /**
     * Returns the modules for this screen: a single PortalModule built with this activity.
     */
    @Override
    protected List<Object> getModules() {
        return Arrays.<Object>asList(new PortalModule(this));
    }

    /**
     * Does nothing; row changes are handled in mReplicationReceiver and onSittingProgress.
     */
    @Override
    public void onSittingLoaded(int position) {

    }

    /**
     * Receives the user's sittings. When there is exactly one and it is ready (status 2), the list
     * is skipped and the course opens at once. A single sitting with status 0 still gets the list
     * so that it can be downloaded.
     */
    @Override
    public void deliveredSittings(List<Sitting> sittings) {
        if(sittings != null) {
            // mSittings and the adapter hold this same list object. Status changes made through
            // the adapter are therefore seen by the click handlers and by the logout loop.
            this.mSittings = sittings;
        }

        if(sittings.size() == 1 && sittings.get(0).getStatus() == Sitting.STATUS_LOADED) {
            loadContent(0, sittings.get(0));
        } else {
            // The list is stored on IxvaVikApplication only on this path, not when the single
            // ready sitting opens directly.
            IxvaVikApplication.setSittings(sittings);
            // Specify an mAdapter.
            mAdapter = new PortalAdapter(sittings);

            // Set the mAdapter to display the items.
            mRecyclerView.setAdapter(mAdapter);
            // Registered each time sittings are delivered, which after a resume pairs with the
            // unregister in onPause. RECEIVER_NOT_EXPORTED keeps out broadcasts sent by other
            // apps.
            ContextCompat.registerReceiver(this, mReplicationReceiver,
                    new IntentFilter("REPLICATION_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    /**
     * Base receiver with an empty onReceive. The working logic is in the anonymous subclass
     * mReplicationReceiver, which as an inner class can reach this activity's adapter, list and
     * dialogs.
     */
    public static class ReplicationCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles "REPLICATION_COMPLETE" broadcasts. The model's error code is checked first, and any
     * code of 0 or more is shown even while paused. Otherwise, when not paused, the intent's
     * extras choose the branch. The percentage check must come before the listPosition check,
     * because progress broadcasts also carry listPosition and would otherwise be handled as a
     * finished load.
     */
    ReplicationCompleteReceiver mReplicationReceiver = new ReplicationCompleteReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            int errorCode = IxvaVikApplication.getModel().getError();
            if(errorCode >= 0) {
                showError(errorCode);
                IxvaVikApplication.getModel().setError(-1);
            } else {
                if (!mIsPaused) {
                    if (intent.hasExtra("REPLICATION_PERCENTAGE_LOADED")) {
                        // The connection is checked on every progress broadcast, so a connection
                        // lost mid-download is caught by the next one.
                        if(Utils.isOnline(PortalSelectionAct.this)) {
                            double progress = intent.getDoubleExtra("REPLICATION_PERCENTAGE_LOADED", 0);
                            int position = intent.getIntExtra("listPosition", 0);
                            String id = intent.getStringExtra("sittingID");
                            try {
                                // The sitting is read again from the "sitting" database by id, so
                                // the row gets the stored fields. It is then given the reported
                                // percentage.
                                Document doc = IxvaVikApplication.getDatabase("sitting").getDocument(id);
                                Sitting sitting = new Sitting(doc);
                                sitting.setPercentageLoaded(progress);
                                // Below 100 the sitting shows as loading (status 1). At 100 it
                                // keeps its stored status: 99.5 shows loading, while 100 leaves
                                // whatever status the document holds.
                                if (mAdapter != null && sitting.getPercentageLoaded() < 100) {
                                    sitting.setStatus(Sitting.STATUS_LOADING);
                                }
                                mAdapter.updateSitting(sitting, position);
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Connection lost: stop downloading and reset unfinished sittings.
                            showError(Errors.ERROR_NO_CONNECTION);
                            // Unregistered before the service stops. No further broadcasts arrive
                            // until the receiver is registered again in deliveredSittings or on a
                            // new download.
                            unregisterReceiver(mReplicationReceiver);
                            Intent serviceIntent = new Intent(PortalSelectionAct.this, SittingDownloadService.class);
                            stopService(serviceIntent);
                            // Every sitting left loading (1) or queued (5) has its database
                            // deleted and goes back to 0, so it downloads again from the start.
                            // Ready sittings (2) are kept.
                            for (int i = 0; i < mSittings.size(); i++) {
                                Sitting sitting = mSittings.get(i);
                                if (sitting.getStatus() == Sitting.STATUS_LOADING || sitting.getStatus() == Sitting.STATUS_QUEUED) {
                                    try {
                                        IxvaVikApplication.getDatabase(sitting.getDatabaseName()).delete();
                                        sitting.setStatus(Sitting.STATUS_NOT_LOADED);
                                        sitting.update();
                                        mAdapter.notifyDataSetChanged();
                                    } catch (CouchbaseLiteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (intent.hasExtra("CANCEL_DOWNLOAD")) {
                        // A cancel broadcast only resets the matching row to status 0 in the
                        // adapter; nothing is deleted here.
                        String id = intent.getStringExtra("sittingID");
                        Document doc;
                        try {
                            doc = IxvaVikApplication.getDatabase("sitting").getDocument(id);
                            Sitting sitting = new Sitting(doc);
                            mAdapter.cancelDownload(sitting);
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    } else if (intent.hasExtra("listPosition")) {
                        int position = intent.getIntExtra("listPosition", 0);
                        String id = intent.getStringExtra("sittingID");
                        Document doc;
                        try {
                            doc = IxvaVikApplication.getDatabase("sitting").getDocument(id);
                            Sitting sitting = new Sitting(doc);
                            mAdapter.updateSitting(sitting, position);
                            hideProgress();
                        } catch (CouchbaseLiteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Only shows a toast; the move to course content itself happens in loadContent.
     */
    @Override
    public void navigateToCourseContent() {
        Toast.makeText(this, "Loading Course Content", Toast.LENGTH_LONG).show();
    }

    /**
     * A null sitting is ignored. Otherwise the row holding an equal sitting is replaced.
     */
    @Override
    public void onSittingProgress(Sitting sitting, int position) {
        if(sitting != null) {
            mAdapter.updateSitting(sitting, position);
        }
    }

    /**
     * Adapter over the sittings; each row shows the sitting's name plus a description and icon
     * chosen by status. It keeps the list it was given, not a copy, so its changes also appear in
     * mSittings.
     */
    public class PortalAdapter extends RecyclerView.Adapter<PortalAdapter.ViewHolder> {
        //Attributes.
        private List<Sitting> mDataset;

        // Provide a suitable constructor (depends on the kind of dataset)
        public PortalAdapter(List<Sitting> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.item_portal_selection, parent, false);

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Get element from your dataset at this position and replace the contents of the
            // view with that element.
            Sitting sitting = mDataset.get(position);
            holder.mTitle.setText(sitting.getReadableName());
            // Status values not listed fall to default and look like status 0, ready to download.
            switch (sitting.getStatus()) {
                case Sitting.STATUS_NOT_LOADED:
                default:
                    holder.mDescription.setText(R.string.portal_course_ready);
                    holder.mIcon.setImageResource(R.drawable.ic_arrow);
                    break;
                case Sitting.STATUS_QUEUED:
                    holder.mDescription.setText(R.string.portal_queued);
                    holder.mIcon.setImageResource(R.drawable.ic_arrow);
                    break;
                case Sitting.STATUS_LOADING:
                    // Loading rows put the sitting's display percentage into the loading text.
                    holder.mDescription.setText(getString(R.string.portal_course_loading, sitting.getPercentLoadedToDisplay()));
                    holder.mIcon.setImageResource(R.drawable.ic_arrow);
                    break;
                case Sitting.STATUS_LOADED:
                    holder.mDescription.setText(R.string.portal_start);
                    holder.mIcon.setImageResource(R.drawable.ic_play);
                    break;
                case Sitting.STATUS_REVERIFY:
                    holder.mDescription.setText(R.string.portal_login_again);
                    holder.mIcon.setImageResource(R.drawable.ic_warning);
                    break;
                case Sitting.STATUS_EXPIRED:
                    // Expired rows show the session expiry date as formatted by
                    // Utils.getDateYearString.
                    holder.mDescription.setText(getString(R.string.portal_expired, Utils.getDateYearString(sitting.getSessionExpiry())));
                    holder.mIcon.setImageResource(R.drawable.ic_warning);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        /**
         * Finds the row by equality with the given sitting rather than from position. The entry is
         * replaced with the new object, and only that row is rebound.
         */
        public void updateSitting(final Sitting sitting, int position) {
            int pos = mDataset.indexOf(sitting);
            mDataset.set(pos, sitting);
            notifyItemChanged(pos);
        }

        /**
         * Sets status 0 on the list's own entry that equals the given sitting, which changes the
         * shared list, then rebinds that row.
         */
        public void cancelDownload(final Sitting sitting) {
            int pos = mDataset.indexOf(sitting);
            mDataset.get(pos).setStatus(Sitting.STATUS_NOT_LOADED);
            notifyItemChanged(pos);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView mDescription;
            public ImageView mIcon;
            public IViewHolderClicks mListener;

            /**
             * The row's views are looked up once, when the holder is created, so binding only sets
             * their contents.
             */
            public ViewHolder(View v) {
                super(v);
                mIcon = (ImageView) v.findViewById(R.id.portal_item_icon);
                mTitle = (TextView) v.findViewById(R.id.portal_item_title);
                mDescription = (TextView) v.findViewById(R.id.portal_item_description);
            }
        }
    }

    /** Inflate this Activity with the corresponding Menu XML file. */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_portal, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /** Handle the selected Option of the Menu. */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Logging out stops downloads, resets rows, clears the stored security flags and the
            // "c" preference, then returns to LoginAct. The receiver is unregistered first; the
            // exception is caught for the case where it is not registered.
            case R.id.portal_logout:
                try {
                    if (mReplicationReceiver != null) {
                        unregisterReceiver(mReplicationReceiver);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, SittingDownloadService.class);
                stopService(intent);
                // Only while online, ready (2), queued (5) and loading (1) sittings are reset to
                // status 0 through the adapter. Each reset is wrapped, so one failure does not
                // stop the others.
                if(Utils.isOnline(PortalSelectionAct.this)) {
                    for (int i = 0; i < mSittings.size(); i++) {
                        final Sitting sitting = mSittings.get(i);
                        if (sitting.getStatus() == Sitting.STATUS_LOADED ||
                                sitting.getStatus() == Sitting.STATUS_QUEUED ||
                                sitting.getStatus() == Sitting.STATUS_LOADING) {
                            try {
                                mAdapter.cancelDownload(sitting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                PreferenceUtils.saveBoolean(this, AppMenuFragment.KEY_SECURITY, false);
                PreferenceUtils.saveBoolean(this, AppMenuFragment.KEY_APP_ONCE, false);
                PreferenceUtils.remove(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS);

                // These model flags are set before LoginAct starts; LoginAct also gets the
                // "return" extra set to true.
                IxvaVikApplication.getModel().setReturnToLogin(true);
                IxvaVikApplication.getModel().setClearCredentials(true);
                Intent loginIntent = new Intent(this, LoginAct.class);
                loginIntent.putExtra(LoginAct.KEY_RETURN, true);
                // These flags start the login screen in a fresh task, clearing this screen and the
                // rest of the back stack.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an error code to a message and shows it in a dialog, after hiding the progress bar. For
     * example, -99 gives the no-connection message, 2 bad credentials, 4 time-out and 6 empty
     * database. Any other code, such as 7, gives the unknown-error text.
     */
    protected void showError(final int errorCode) {
        if(mProgressBar != null) {
            hideProgress();
        }
        getSupportFragmentManager();
        final int errorValue;
        switch (errorCode) {
            case Errors.ERROR_REPLICATION_FAILED_USER_CREDENTIALS:
                errorValue = R.string.error_incorrect_login_credentials;
                break;
            case Errors.ERROR_NETWORK_ERROR:
                errorValue = R.string.error_network_time_out;
                break;
            case Errors.ERROR_NO_CONNECTION:
                errorValue = R.string.login_error_msg_no_connection;
                break;
            case Errors.ERROR_COUCH_EMPTY:
                errorValue = R.string.error_empty_database;
                break;
            default:
                errorValue = R.string.error_unknown_error;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A new dialog is shown only if none exists yet or the last one has been closed. While one
        // is on screen, a further error is dropped rather than stacked.
        if(mErrorDialog != null && !mErrorDialog.isShowing()) {
            builder.setMessage(errorValue)
                   .setTitle(R.string.error)
                   .setIcon(R.drawable.icon_warning_triangle)
                   .setPositiveButton(android.R.string.ok, null);
            mErrorDialog = builder.create();
            mErrorDialog.show();
        } else if(mErrorDialog == null) {
            builder.setMessage(errorValue)
                   .setTitle(R.string.error)
                   .setIcon(R.drawable.icon_warning_triangle)
                   .setPositiveButton(android.R.string.ok, null);
            mErrorDialog = builder.create();
            mErrorDialog.show();
        }
    }
}
