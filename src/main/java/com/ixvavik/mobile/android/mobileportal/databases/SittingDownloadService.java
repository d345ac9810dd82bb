package com.ixvavik.mobile.android.mobileportal.databases;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads one course (sitting) on request: a one-shot pull of the sitting's content database
 * and a push and pull of its user database, through a CouchDBSyncer kept in the model's download
 * queue. Started with the extras "listPosition" (the sitting's row) and "sittingID" (the sitting's
 * document id in the "sitting" database).
 *
 * The stored status of the sitting goes from 5 (queued, set by the caller) to 1 (loading) and 2
 * (loaded), both set by the syncer. Progress, completion, cancellation and errors are reported
 * with "REPLICATION_COMPLETE" broadcasts:
 * <ul>
 * <li>progress: REPLICATION_PERCENTAGE_LOADED (double), sittingID, listPosition;</li>
 * <li>completion: REPLICATION_SESSION_ID, listPosition, sittingID, once status 2 is stored;</li>
 * <li>cancellation: CANCEL_DOWNLOAD and sittingID, when a newer download replaces this one;</li>
 * <li>errors: the code is stored with Model.setError and a broadcast without extras is sent,
 * followed by the cancellation form for the sitting.</li>
 * </ul>
 * A download that is cancelled or fails has its stored status set back to 0.
 */
public class SittingDownloadService extends Service {

	private static final String LOGTAG = "SittingDownloadService";

	/**
	 * Error code stored when the sitting cannot be read from the local database.
	 */
	private static final int ERROR_SITTING_NOT_READ = 99;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopIfIdle();
			return Service.START_NOT_STICKY;
		}

		int listPosition = intent.getIntExtra(SyncerService.LIST_POSITION, 0);
		String sittingID = intent.getStringExtra(SyncerService.SITTING_ID);

		// A new download starts without the error of an earlier one.
		IxvaVikApplication.getModel().setError(-1);

		try {
			Document document = sittingID == null ? null : IxvaVikApplication.getDatabase("sitting").getExistingDocument(sittingID);

			if (document == null) {
				DebugHandler.log(LOGTAG, "No sitting document " + sittingID);
				reportError(ERROR_SITTING_NOT_READ, null);
				stopIfIdle();
			} else {
				Sitting sitting = new Sitting(document);
				IxvaVikApplication.createStructuralViews(sitting.getDatabaseName());
				IxvaVikApplication.createUserViews(sitting.getUserData_database_name());
				startDownload(sitting, listPosition);
			}
		} catch (CouchbaseLiteException e) {
			DebugHandler.error(LOGTAG, "Sitting " + sittingID + " not read", e);
			reportError(ERROR_SITTING_NOT_READ, null);
			stopIfIdle();
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Stops the downloads still in the queue and sets their sittings back to status 0.
	 */
	@Override
	public void onDestroy() {
		ConcurrentLinkedQueue<CouchDBSyncer> queue = IxvaVikApplication.getModel().getDownloadSyncQueue();

		CouchDBSyncer syncer;
		while ((syncer = queue.poll()) != null) {
			syncer.cancelTask();
			syncer.stopReplication();
			resetSitting(syncer.getSitting());
		}

		super.onDestroy();
	}

	/**
	 * Starts the one-shot download of a sitting. A download still running is cancelled first
	 * and its row is told so with a CANCEL_DOWNLOAD broadcast.
	 */
	private void startDownload(Sitting sitting, int listPosition) {
		ConcurrentLinkedQueue<CouchDBSyncer> queue = IxvaVikApplication.getModel().getDownloadSyncQueue();

		CouchDBSyncer oldSyncer = queue.poll();
		if (oldSyncer != null) {
			oldSyncer.cancelTask();
			oldSyncer.stopReplication();
			Sitting oldSitting = oldSyncer.getSitting();

			if (oldSitting != null && !oldSitting.equals(sitting) && oldSitting.getStatus() != Sitting.STATUS_LOADED) {
				resetSitting(oldSitting);

				Intent intent = newReplicationIntent();
				intent.putExtra(SyncerService.CANCEL_DOWNLOAD, true);
				intent.putExtra(SyncerService.SITTING_ID, oldSitting.get_id());
				sendBroadcast(intent);
			}
		}

		DownloadResponseHandler handler = new DownloadResponseHandler(listPosition);
		CouchDBSyncer syncer = new CouchDBSyncer(getApplicationContext(), handler);
		handler.mSyncer = syncer;

		queue.add(syncer);
		syncer.replicatePortalAndUserDatabases(sitting.getDatabaseName(), false, sitting);
	}

	/**
	 * Stores status 0 (ready to download) on a sitting whose download did not finish.
	 */
	private void resetSitting(Sitting sitting) {
		if (sitting == null || sitting.getStatus() == Sitting.STATUS_LOADED) {
			return;
		}

		sitting.setStatus(Sitting.STATUS_NOT_LOADED);
		try {
			sitting.update();
		} catch (CouchbaseLiteException e) {
			DebugHandler.error(LOGTAG, "Status of " + sitting.get_id() + " not reset", e);
		}
	}

	/**
	 * Stores the error code in the model, sets the sitting back to status 0 and sends a
	 * broadcast without extras, then the cancel form for the sitting so that its row can be
	 * downloaded again.
	 */
	private void reportError(int errorCode, Sitting sitting) {
		IxvaVikApplication.getModel().setError(errorCode);
		resetSitting(sitting);
		sendBroadcast(newReplicationIntent());

		if (sitting != null) {
			Intent intent = newReplicationIntent();
			intent.putExtra(SyncerService.CANCEL_DOWNLOAD, true);
			intent.putExtra(SyncerService.SITTING_ID, sitting.get_id());
			sendBroadcast(intent);
		}
	}

	private Intent newReplicationIntent() {
		Intent intent = new Intent();
		intent.setAction(SyncerService.REPLICATION_COMPLETE);
		intent.setPackage(getPackageName());
		return intent;
	}

	private void stopIfIdle() {
		if (IxvaVikApplication.getModel().getDownloadSyncQueue().isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * Receives the results of one CouchDBSyncer. Results of a syncer that is no longer in the
	 * queue (cancelled or finished) are ignored. The download counts as finished when the pull
	 * has completed and the syncer's start step has returned, so the stored status is final when
	 * the completion broadcast goes out.
	 */
	private class DownloadResponseHandler implements DBResponseHandler {

		private final int mListPosition;

		private CouchDBSyncer mSyncer;

		private boolean mStarted;

		private boolean mCompleted;

		DownloadResponseHandler(int listPosition) {
			mListPosition = listPosition;
		}

		private boolean isCurrent() {
			return IxvaVikApplication.getModel().getDownloadSyncQueue().contains(mSyncer);
		}

		@Override
		public synchronized void handleDBResponse(int response, Sitting sitting) {
			if (!isCurrent()) {
				return;
			}

			if (response == CouchDBSyncer.STATUS_REPLICATION_STARTED) {
				mStarted = true;
				if (mCompleted) {
					complete(sitting);
				}
			} else if (response == CouchDBSyncer.STATUS_REPLICATION_ONESHOT_COMPLETED) {
				mCompleted = true;
				if (mStarted) {
					complete(sitting);
				}
			} else {
				IxvaVikApplication.getModel().getDownloadSyncQueue().remove(mSyncer);
				mSyncer.cancelTask();
				mSyncer.stopReplication();

				// Offline is shown as a network time-out, as SyncerService does. Refused credentials come as
				// access denied, since their own code 2 is the one-shot completion here, and are shown as such.
				reportError(response == CouchDBSyncer.STATUS_REPLICATION_OFFLINE ? Errors.ERROR_NETWORK_ERROR
						: response == Errors.ERROR_ACCESS_DENIED_TO_LIVE_SERVER ? Errors.ERROR_REPLICATION_FAILED_USER_CREDENTIALS
						: response, sitting);
				stopIfIdle();
			}
		}

		private void complete(Sitting sitting) {
			IxvaVikApplication.getModel().getDownloadSyncQueue().remove(mSyncer);

			// The start step stores "loading" and may do so after a short pull has finished.
			if (sitting.getStatus() != Sitting.STATUS_LOADED) {
				sitting.setStatus(Sitting.STATUS_LOADED);
				try {
					sitting.update();
				} catch (CouchbaseLiteException e) {
					DebugHandler.error(LOGTAG, "Status of " + sitting.get_id() + " not stored", e);
				}
			}

			Intent intent = newReplicationIntent();
			intent.putExtra(SyncerService.REPLICATION_SESSION_ID, sitting.getID());
			intent.putExtra(SyncerService.LIST_POSITION, mListPosition);
			intent.putExtra(SyncerService.SITTING_ID, sitting.get_id());
			sendBroadcast(intent);
			stopIfIdle();
		}

		@Override
		public void loadingStatus(Sitting sitting) {
			if (!isCurrent()) {
				return;
			}

			Intent intent = newReplicationIntent();
			intent.putExtra(SyncerService.REPLICATION_PERCENTAGE_LOADED, sitting.getPercentageLoaded());
			intent.putExtra(SyncerService.SITTING_ID, sitting.get_id());
			intent.putExtra(SyncerService.LIST_POSITION, mListPosition);
			sendBroadcast(intent);
		}
	}
}
