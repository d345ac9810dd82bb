/*
 * Lists the user's sittings and lets a tap either open course content or start loading that
 * sitting through SyncerService. A tap on a sitting that is ready to load from the database opens
 * CourseContentActivity at once, starting a continuous replication only when none is running. A
 * tap on any other sitting starts a one-shot replication, marks the sitting as loading and shows
 * the progress bar. The result arrives as a "REPLICATION_COMPLETE" broadcast, which the receiver
 * handles only between onResume and onPause. The receiver either shows an error or refreshes the
 * list, reading the error code and sittings from the shared application model.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.Constants;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DataLoadingProgressListener;
import com.ixvavik.mobile.android.mobileportal.databases.SyncerService;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentInfoDialog;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.views.ClearDividerDecoration;

import java.util.Calendar;
import java.util.List;

public class PortalSelectionActivity extends IxvaVikActivity implements DataLoadingProgressListener {

	private RecyclerView mListView;
	private ProgressBar mProgressBar;
	private RecyclerView.LayoutManager mLayoutManager;
	private SittingAdapter mAdapter;
	private FragmentInfoDialog mInfoDialog;
	private AlertDialog mErrorDialog;
	/**
	 * Static, so its value is shared by every instance of this activity. It is set in onPause and
	 * cleared in onResume, and the receiver uses it to skip success updates while the screen is
	 * not in the foreground.
	 */
	private static boolean mIsPaused;

	@Override
	protected void onStart() {
		Utils.trackWithPortalName(this, null, getString(R.string.ga_screen_name_portal_selection), null);
		super.onStart();
	}

	/**
	 * Maps a model error code to a message and shows it in an alert with a single OK button. Known
	 * codes get their own text, and any other code falls back to the unknown-error text. A new
	 * dialog is built only when there is no error dialog yet or the previous one is no longer
	 * showing. So if a second error arrives while one alert is still open, it shows no new alert.
	 */
	protected void showError(int error){

		if (mInfoDialog != null) {
			mInfoDialog.dismiss();
		}
		getSupportFragmentManager();
		int resId;
		switch (error) {
		case Errors.ERROR_NETWORK_ERROR:
			resId = R.string.error_network_time_out;
			break;
		case Errors.ERROR_COUCH_EMPTY:
			resId = R.string.error_empty_database;
			break;
		case Errors.ERROR_REPLICATION_FAILED_USER_CREDENTIALS:
			resId = R.string.error_incorrect_login_credentials;
			break;
		default:
			resId = R.string.error_unknown_error;
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if ((mErrorDialog != null) && (!mErrorDialog.isShowing())) {
			mErrorDialog = builder.setMessage(resId).setTitle(R.string.error)
					.setIcon(R.drawable.icon_warning_triangle)
					.setPositiveButton(android.R.string.ok, null).create();
			mErrorDialog.show();
		} else if (mErrorDialog == null) {
			mErrorDialog = builder.setMessage(resId).setTitle(R.string.error)
					.setIcon(R.drawable.icon_warning_triangle)
					.setPositiveButton(android.R.string.ok, null).create();
			mErrorDialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_portal_selection);

		mListView = (RecyclerView) findViewById(R.id.list_view);
		mAdapter = new SittingAdapter(IxvaVikApplication.getModel().getSittings());
		mLayoutManager = new LinearLayoutManager(this);
		mListView.setLayoutManager(mLayoutManager);
		mListView.setAdapter(mAdapter);
		mListView.addItemDecoration(new ClearDividerDecoration(this, ClearDividerDecoration.VERTICAL));
		// Selecting a row also stores its position as the selected sitting index in the model, so
		// later screens can read which sitting was chosen.
		mListView.addOnItemTouchListener(new RecyclerItemClickListener(this, new OnItemClickListener() {
			public void onItemClick(View view, int position) {
				IxvaVikApplication.getModel().setSelectedSittingIndex(position);
				Sitting sitting = IxvaVikApplication.getModel().getSittings().get(position);
				if (sitting.isReadyToLoadFromDb()) {
					// do not restart a continuous replication
					if (IxvaVikApplication.getModel().getSyncer() == null 
							|| !IxvaVikApplication.getModel().getSyncer().isAlreadyReplicating()) {
						startDatabaseAndLogin("continuous", sitting);
					}
					startActivity(new Intent(PortalSelectionActivity.this, CourseContentActivity.class));
				} else {
					// The progress bar and the loading flag stay set until the completion
					// broadcast clears them, either for all sittings on error or by a refresh on
					// success.
					mProgressBar.setVisibility(View.VISIBLE);
					startDatabaseAndLogin("oneshot", sitting);
					sitting.setLoading(true);
					// Rebinding makes the tapped row switch its message from "needs loading" to
					// "loading".
					mAdapter.notifyDataSetChanged();
				}
			}
		}));
		mProgressBar = (ProgressBar) findViewById(R.id.portal_selection_progress_bar);
		mProgressBar.setVisibility(View.INVISIBLE);
		// Registers this activity with the model so that progressChanged receives loading
		// progress.
		IxvaVikApplication.getModel().setDataLoadingProgressListener(this);
		if (IxvaVikApplication.getModel().getUsername() != null) {
			Crashlytics.setUserName(IxvaVikApplication.getModel().getUsername());
		}

	}

	private void showSessionTimeoutAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.title_session_timeout);
		alertDialogBuilder
		.setMessage(R.string.error_session_timeout)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@SuppressWarnings("unused")
	private boolean isSessionValid(int position) {
		Sitting currentSitting = IxvaVikApplication.getModel().getSelectedSitting();
		int maxSessionDurationInSeconds = currentSitting.getMaxSessionDuration() != null ?
				Integer.parseInt(currentSitting.getMaxSessionDuration()) :
					getResources().getInteger(R.integer.default_timeout_value_seconds);

		long timeoutTimeInMilis = PreferenceUtils.loadLong(this, "session_timeout", 0L);
		Calendar timeoutCalendar = Calendar.getInstance();
		timeoutCalendar.setTimeInMillis(timeoutTimeInMilis);
		timeoutCalendar.add(Calendar.SECOND, maxSessionDurationInSeconds);
		Calendar now = Calendar.getInstance();
		return timeoutCalendar.after(now);
	}

	/**
	 * Its onReceive does nothing; the activity uses it as a base for the anonymous receiver below.
	 */
	public static class ReplicationCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	ReplicationCompleteReceiver mReplicationReceiver = new ReplicationCompleteReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			// A value of 0 or more is an error code, and -1 means no error is pending.
			int error = IxvaVikApplication.getModel().getError();
			if (error >= 0) {
				showError(error);
				// Resetting to -1 keeps the next broadcast from reporting the same failure again.
				IxvaVikApplication.getModel().setError(-1);
				// the replication ended with the error: no sitting is loading any more
				for (Sitting sitting : IxvaVikApplication.getModel().getSittings()) {
					sitting.setLoading(false);
				}
				mAdapter.notifyDataSetChanged();
				mProgressBar.setVisibility(View.INVISIBLE);
			} else {
				// While paused, a success is ignored here; onResume then starts course content if
				// the model reports everything as fully loaded.
				if (mIsPaused) {
					return;
				} else {
					if (mInfoDialog != null) {
						mInfoDialog.dismiss();
					}
					// Only a broadcast whose session ID matches a sitting's ID refreshes the list
					// and hides the progress bar. A broadcast without that extra, or with an ID
					// that matches no sitting, changes nothing.
					if (intent.hasExtra("REPLICATION_SESSION_ID")) {
						String id = intent.getStringExtra("REPLICATION_SESSION_ID");
						for (Sitting sitting : IxvaVikApplication.getModel().getSittings()) {
							if (sitting.getID().equals(id)) {
								mAdapter.notifyDataSetChanged();
								mProgressBar.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}

		}
	};

	/**
	 * Hands the work to SyncerService through the intent extras "mode" ("continuous" or "oneshot")
	 * and "sittingID". Starting the service again for another sitting sends it a new command.
	 */
	private void startDatabaseAndLogin(String replicationType, Sitting sitting) {
		Intent serviceIntent = new Intent(this, SyncerService.class);
		serviceIntent.putExtra("mode", replicationType);
		serviceIntent.putExtra("sittingID", sitting.get_id());
		startService(serviceIntent);

	}

	@Override
	protected void onPause() {
		mIsPaused = true;
		// Must pair with the registration in onResume: unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReplicationReceiver);
		super.onPause();
	}

	// this activity can receive a new intent asking to start course content instead
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reacts only when the new intent carries a "FROM_NOTIFICATION" string extra; any other
		// new intent is ignored.
		if (intent.getExtras() != null && intent.getExtras().getString("FROM_NOTIFICATION") != null) {
			DebugHandler.log(this, "Started from notification - starting course content");
			if (mInfoDialog != null) {
				mInfoDialog.dismiss();
			}
			// The extra is removed from the received intent before course content is started.
			intent.removeExtra("FROM_NOTIFICATION");
			Intent notificationIntent = new Intent(PortalSelectionActivity.this, CourseContentActivity.class);
			startActivity(notificationIntent);
		}
	}

	@Override
	protected void onResume() {
		mIsPaused = false;
		// Registered as not exported, so only broadcasts from inside this app reach the receiver.
		ContextCompat.registerReceiver(this, mReplicationReceiver, new IntentFilter("REPLICATION_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume();


		// Without stored credentials the screen closes. Otherwise, once all data is loaded, it
		// skips ahead to course content on every resume.
		if (!PreferenceUtils.hasKey(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS)) {
			finish();
		} else if (IxvaVikApplication.getModel().isFullyLoaded()) {
			if (mInfoDialog != null) {
				mInfoDialog.dismiss();
			}
			DebugHandler.log(this, "onResume, data loaded - should start the course content");
			Intent notificationIntent = new Intent(PortalSelectionActivity.this, CourseContentActivity.class);
			startActivity(notificationIntent);
		}
	}

	/**
	 * Works on the list reference it is given and reads it on every bind. Callers change the
	 * sittings in place and then call notifyDataSetChanged.
	 */
	class SittingAdapter extends RecyclerView.Adapter<SittingAdapter.ViewHolder> {
		private List<Sitting> mDataset;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView sittingName;
			public TextView sittingMessage;
			public ImageView sittingArrow;
			public ViewHolder(View view) {
				super(view);
				sittingName = (TextView) view.findViewById(R.id.sitting_name);
				sittingMessage = (TextView) view.findViewById(R.id.sitting_message);
				sittingArrow = (ImageView) view.findViewById(R.id.sitting_arrow);
			}
		}

		public SittingAdapter(List<Sitting> myDataset) {
			mDataset = myDataset;
		}

		@Override
		public SittingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View view = LayoutInflater.from(PortalSelectionActivity.this).inflate(R.layout.layout_course_list_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			Sitting sitting = mDataset.get(position);
			viewHolder.sittingName.setText(sitting.getReadableName());
			// There are three row states. A ready sitting shows only the arrow. A sitting that is
			// not ready shows a message instead of the arrow: "loading" if its loading flag is
			// set, otherwise "needs loading".
			if (!sitting.isReadyToLoadFromDb()) {
				if (sitting.isLoading()) {
					viewHolder.sittingMessage.setText(R.string.sitting_message_loading);
				} else {
					viewHolder.sittingMessage.setText(R.string.sitting_message_needs_loading);
				}
				viewHolder.sittingMessage.setVisibility(View.VISIBLE);
				viewHolder.sittingArrow.setVisibility(View.GONE);
			} else {
				viewHolder.sittingMessage.setVisibility(View.GONE);
				viewHolder.sittingArrow.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			return mDataset.size();
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	/**
	 * Turns single taps on RecyclerView rows into onItemClick calls, with the row's position as
	 * the argument.
	 */
	class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
		private OnItemClickListener mListener;

		public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
			mListener = listener;
			// The detector reports true only on a single tap's up event, so scrolls and long
			// presses produce no click.
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}
			});
		}

		GestureDetector mGestureDetector;

		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
			View childView = view.findChildViewUnder(e.getX(), e.getY());
			// Every touch event is passed to the detector, and a click fires only when a tap is
			// recognised over an actual row.
			if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
				mListener.onItemClick(childView, view.getChildPosition(childView));
			}
			// Returning false means the touch is never taken over, so the RecyclerView still
			// scrolls normally and onTouchEvent is never needed.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

		@Override
		public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) { }
	}

	@Override
	public void progressChanged(final int progress) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mInfoDialog != null) {
					mInfoDialog.setProgress(progress);
				}
			}
		});
	}
}
