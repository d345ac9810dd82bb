/*
 * Drives Couchbase Lite replication between the device and a remote CouchDB server for one
 * sitting, and reads attachments either from the local store or over HTTP through Ektorp.
 * replicatePortalAndUserDatabases starts an AsyncTask that begins push and pull replication of the
 * sitting's user database and then a pull of the structural database, and reports through the
 * DBResponseHandler given to the constructor or setDBErrorHandler. The structural pull's change
 * listener reports the loading percentage and the final one-shot outcome; once it has reported a
 * failure, mHasServiceBeenCalled blocks both outcome branches from firing again. stopReplication
 * and cleanUp stop the Replication objects kept in fields, and credentials are read from the
 * application model on each call.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.ektorp.AttachmentInputStream;
import org.ektorp.CouchDbConnector;
import org.ektorp.android.http.AndroidHttpClient;
import org.ektorp.impl.ObjectMapperFactory;
import org.ektorp.impl.StdCouchDbConnector;
import org.ektorp.impl.StdCouchDbInstance;

public class CouchDBSyncer {
	
	public static final String	COMPACTION = "Database Compaction";
	public static final String	REPLICATION = "Replication";

	/**
	 * These status codes share the int parameter of DBResponseHandler.handleDBResponse with the
	 * Errors codes, and are also written to the sitting through setStatus.
	 */
	public static final int	STATUS_REPLICATION_STARTED = 1;
	public static final int	STATUS_REPLICATION_ONESHOT_COMPLETED = 2;
	public static final int	STATUS_REPLICATION_OFFLINE = 3;

	private static final long REPLICATION_TIMEOUT_DURATION = 10000;
	private static final long REPLICATION_TIMEOUT_INTERVAL = 1000;

	/**
	 * 10*60*1000 ms is 600000 ms, ten minutes, used as the Ektorp client's socket read timeout;
	 * the connection timeout is set separately to 10000 ms.
	 */
	private static final int	SOCKET_TIMEOUT = 10*60*1000;

	private static final String	TAG = CouchDBSyncer.class.getName();
	/**
	 * Sitting of the latest replicatePortalAndUserDatabases call, returned by getSitting.
	 */
	private Sitting				mSitting;

	private Database			mUserDatabase;
	private Database			mStructuralDatabase;

	/**
	 * Kept so stopReplication can stop them; each field is overwritten on every replication call,
	 * so only the most recent set is reachable from here.
	 */
	private Replication 		mUserDbPush;
	private Replication 		mUserDbPull;
	private Replication 		mStructDbPull;

	private ServiceConnection mCouchServiceConnection;
	private AsyncTask<Void, Void, Integer> mReplicationTask;
	private AndroidHttpClient 	mAndroidHTTPClient;
	private StdCouchDbInstance 	mDBInstance;
	private DBResponseHandler 	mCallbackHandler;
	private Context 			mContext;

	/**
	 * Set when the one-shot structural pull reports a failure, or when processReplicationEvent
	 * reports completion; nothing in this class sets it back to false.
	 */
	private boolean 			mHasServiceBeenCalled;
	private boolean 			mIsOffline;
	/**
	 * Written from the background task, the replication listeners and the main thread; it goes
	 * true once the user database replications start and false on completion, failure, offline,
	 * post-execute or cleanUp.
	 */
	private boolean 			mIsAlreadyReplicating;
	private CountDownTimer 		mTimer;

	private Handler timerHandler = new Handler();

	boolean isTimerCancelled = false;
	boolean isLooperPrepared = false;
	boolean isTaskCancelled = false;

	private DBStartupListener startupListener;


	/**
	 * Only makes the structural pull's change listener return early; the replication and the
	 * AsyncTask keep running.
	 */
	public void cancelTask() {
		isTaskCancelled = true;
	}

	/**
	 * Callback for startDB; this class only ever invokes dbStarted.
	 */
	public interface DBStartupListener {
		void dbStarted();

		void exit(String msg);
	}

	/**
	 * One mapper instance is returned for every call, so all Ektorp connectors built on
	 * mDBInstance share it; it ignores JSON properties the target class does not declare and
	 * auto-detects fields.
	 */
	public static final ObjectMapperFactory MAPPER_FACTORY = new ObjectMapperFactory() {
		private ObjectMapper mapper = new ObjectMapper();

		{
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(MapperFeature.AUTO_DETECT_FIELDS, true);
		}

		@Override
		public ObjectMapper createObjectMapper(CouchDbConnector connector) {
			return mapper;
		}

		@Override
		public ObjectMapper createObjectMapper() {
			return mapper;
		}
	};
	
	/*
	 * Stuff related to connecting to couch: replication, databases ...
	 */

	public CouchDBSyncer(Context context, DBResponseHandler callbackHandler) {
		super();
		mContext 			= 	context;
		mCallbackHandler 	=	callbackHandler;

		// This HTTP client serves only the Ektorp path used by getAttachment; replication in this
		// class goes through Couchbase Lite instead.
		AndroidHttpClient.Builder builder = new AndroidHttpClient.Builder();
		String url = IxvaVikApplication.getModel().getEktorpUrl();
		try {
			builder
					.url(url)
					.username(IxvaVikApplication.getModel().getUsername())
					.password(IxvaVikApplication.getModel().getPassword()).socketTimeout(SOCKET_TIMEOUT).connectionTimeout(10000);
			DebugHandler.log(TAG, url);
			if (!hasPortInString(url))
			{
				builder.port(url.startsWith("https") ? 443 : 80);
			}
			
			mAndroidHTTPClient = (AndroidHttpClient) builder.build();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		mDBInstance = new StdCouchDbInstance(mAndroidHTTPClient, MAPPER_FACTORY);
	}
	
	/**
	 * Counts the number of ":" in the host url to determine whether the url has a port number or not.
	 * It needs to be at least 2 because the schema has at least 1 (http:// or https://) and if your 
	 * host url is cloudant, it'll have at least 1 : symbol ie .cloudant.com:5984
	 * @param url
	 * @return true if the url contains more than one ":"
	 */
	
	private boolean hasPortInString(String url ) {
		if (url == null) return false;
		
		int count = 0;
	    for( int i=0; i<url.length(); i++ ) {
	        if( url.charAt(i) == ':' ) {
	            count++;
	        }
	    }
	    // Every colon counts, so a URL that carries "user:password@" also returns true even when
	    // it has no port.
	    return count > 1;
	}
	
	public void setDBErrorHandler(DBResponseHandler callbackHandler) {
		mCallbackHandler 	=	callbackHandler;
	}

	/**
	 * dbStarted is called synchronously on the caller's thread in both branches.
	 */
	public void startDB(DBStartupListener listener) {
		startupListener = listener;

		if(mCouchServiceConnection == null) {
			DebugHandler.log(this, "---------------------------------------------> startDB - Starting DB");
			startupListener = listener;
			// Couchbase Lite opens its databases in this process: there is no service to wait for.
			listener.dbStarted();
		} else {
			DebugHandler.log(this, "---------------------------------------------> startDB - Already started");
			listener.dbStarted();
		}
	}
	
	public boolean isAlreadyReplicating(){
		return mIsAlreadyReplicating;
	}

	/**
	 * Returns at once; the work runs on an AsyncTask whose result reaches mCallbackHandler on the
	 * main thread, and the one-shot outcome may arrive later from the structural pull listener.
	 */
	public void replicatePortalAndUserDatabases(final String dbName, final boolean continuous, final Sitting sitting) {
		mSitting = sitting;

		final String	usr	  				= IxvaVikApplication.getModel().getUsername();
		final String	passw 				= IxvaVikApplication.getModel().getPassword();
		final String	dbLocation 			= IxvaVikApplication.getModel().getDatabaseURL();
		final String	schema 				= IxvaVikApplication.getModel().getSchema();

		// Records the values used to build the URL in crash reports under this key.
		Crashlytics.setString("CouchDBSyncer.replicatePortalAndUserDatabases NPE",  "DB Name: " + dbName + " DB location: " + dbLocation + " schema: " + schema);

		
		// The schema must already end in "://" because nothing is inserted after it; user and
		// password are percent-encoded, so a user "a b" becomes "a%20b" before the '@'.
		final String	url = schema.concat(Uri.encode(usr)).concat(":")
		.concat(Uri.encode(passw)).concat("@").concat(dbLocation)
		.concat("/").concat(dbName);

		mReplicationTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				long startTime = System.currentTimeMillis();
				
				int res = CouchDBSyncer.STATUS_REPLICATION_STARTED;

				// A failure here is logged but does not stop the structural pull;
				// mIsAlreadyReplicating is set only when both user replications started without
				// throwing.
				try {
					String userDbName = sitting.getUserData_database_name();
					replicateUserDB(userDbName, schema, dbLocation, continuous);
					mIsAlreadyReplicating = true;
				} catch (Exception e) {
					DebugHandler.error(this, e.getMessage(), e);
				}

				// A failure here ends the task with ERROR_NETWORK_ERROR and skips the sitting
				// status update below.
				try {
					replicateStructuralDB(dbName, url, continuous, sitting);
				} catch (Exception e) {
					DebugHandler.error(this, e.getMessage(), e);
					return Errors.ERROR_NETWORK_ERROR;
				}
				
				try {
					// Continuous mode marks the sitting completed at once, while a one-shot run is
					// left as started for the pull listener to mark completed when it stops.
					if (continuous) {

						sitting.setStatus(STATUS_REPLICATION_ONESHOT_COMPLETED);

					} else {

						sitting.setStatus(STATUS_REPLICATION_STARTED);

					}
					sitting.update();

				} catch (CouchbaseLiteException e) {
					DebugHandler.error(this, e.getMessage(), e);
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				// The handler receives STATUS_REPLICATION_STARTED or ERROR_NETWORK_ERROR here; for
				// a one-shot run the final result comes separately from the structural pull
				// listener.
				mCallbackHandler.handleDBResponse(result, sitting);

				// Cleared as soon as the task ends, even though the replications it started keep
				// running.
				mIsAlreadyReplicating = false;
			}
		};

		mReplicationTask.execute();
	}

	private void replicateStructuralDB(final String dbName, String url, boolean continuous, final Sitting sitting) throws MalformedURLException, CouchbaseLiteException {
		final Database database = IxvaVikApplication.getDatabase(dbName);

		// This view is used regardless, so make sure it exists in the DB.
		IxvaVikApplication.createStructuralViews(dbName);
		
		// The pull uses the URL built by the caller, which already carries the encoded credentials
		// and database name.
		final Replication pull = database.createPullReplication(new URL(url));
		pull.setContinuous(continuous);

		pull.addChangeListener(new Replication.ChangeListener() {

			@Override
			public void changed(Replication.ChangeEvent event) {
				// After cancelTask every later event is ignored, including the final stopped one,
				// so no outcome is reported for that pull.
				if (isTaskCancelled) return;

				// Looper.prepare throws if called twice on one thread, so the instance flag limits
				// it to the first event the syncer sees.
				if (!isLooperPrepared) {
					Looper.prepare();
					isLooperPrepared = true;
				}

				DebugHandler.log(this, dbName + " Pull " + pull.getStatus() + " doc count: " +  pull.getLocalDatabase().getDocumentCount()
				+ " changes count/Completed changes count: " + pull.getChangesCount() + "/" + pull.getCompletedChangesCount() + " running: " + pull.isRunning() + " continuous: " + pull.isContinuous());
				// Example: 150 of 600 changes completed gives 25.0, handed over through the
				// sitting; nothing is reported until both counts are positive, which also keeps
				// the division from using zero.
				if(pull.getCompletedChangesCount() > 0 && pull.getChangesCount() > 0) {
					double percentage = (double) pull.getCompletedChangesCount() * 100.0 / (double) pull.getChangesCount();
					sitting.setPercentageLoaded(percentage);

					mCallbackHandler.loadingStatus(sitting);
				}

				// Success needs a stopped one-shot pull whose local last sequence number has
				// reached the sitting's minimum; a continuous pull never enters either outcome
				// branch.
				if (    !pull.isContinuous() &&
						!mHasServiceBeenCalled &&
						pull.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED &&
						pull.getLocalDatabase().getLastSequenceNumber() >= sitting.getMinRequiredSequenceNo()){

					sitting.setStatus(STATUS_REPLICATION_ONESHOT_COMPLETED);
					try {
						sitting.update();
					} catch (CouchbaseLiteException e) {
						e.printStackTrace();
					}
					isTimerCancelled = true;

					mCallbackHandler.handleDBResponse(STATUS_REPLICATION_ONESHOT_COMPLETED, sitting);
					mIsAlreadyReplicating = false;
				}
				else if (!pull.isContinuous() &&
						!mHasServiceBeenCalled &&
						pull.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
					// The one-shot pull ended without the data the sitting needs: report why.
					mHasServiceBeenCalled = true;
					mIsAlreadyReplicating = false;
					Throwable error = pull.getLastError();
					// No last error means the pull stopped without failing but short of the
					// minimum sequence, reported as ERROR_COUCH_EMPTY; HTTP 401 or 403 becomes
					// ERROR_ACCESS_DENIED_TO_LIVE_SERVER, and any other error ERROR_NETWORK_ERROR.
					int code = error == null ? Errors.ERROR_COUCH_EMPTY : Errors.ERROR_NETWORK_ERROR;
					if (error instanceof RemoteRequestResponseException
							&& (((RemoteRequestResponseException) error).getCode() == 401 || ((RemoteRequestResponseException) error).getCode() == 403)) {
						code = Errors.ERROR_ACCESS_DENIED_TO_LIVE_SERVER;
					}
					mCallbackHandler.handleDBResponse(code, sitting);
				}
			}
		});

		// Reset before starting so an offline state from an earlier run does not carry into this
		// one.
		mIsOffline = false;
		pull.start();

		mStructDbPull = pull;
	}

	/**
	 * Reports completion for an idle pull once local menu data exists, or reports an offline pull;
	 * the offline report repeats only after mIsOffline has been cleared, for example through
	 * setOffline.
	 */
	private void processReplicationEvent(Replication pull, Sitting sitting) {
		DebugHandler.log("ExitReplication", "processReplicationEvent called");
		if (    !mHasServiceBeenCalled &&
				!mIsOffline &&
				pull.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE ){

			try {
				Database database = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
				View homescreenMenuView = database.getView(mContext.getString(R.string.view_name_menus));
				Query q = homescreenMenuView.createQuery();
				QueryEnumerator allDocs = q.run();
				// Either rows in the menus view or any completed change counts as enough data;
				// when both are zero nothing changes, so a later idle event can check again.
				if (allDocs.getCount() > 0 || pull.getCompletedChangesCount() > 0) {
					DebugHandler.log("ExitReplication", IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName() + " Pull " + pull.getStatus() + " doc count: " +  pull.getLocalDatabase().getDocumentCount()
							+ " changes count/Completed changes count: " + pull.getChangesCount() + "/" + pull.getCompletedChangesCount() + " running: " + pull.isRunning());
					mCallbackHandler.handleDBResponse(STATUS_REPLICATION_ONESHOT_COMPLETED, sitting);

					mHasServiceBeenCalled = true;
					mIsOffline = false;
					mIsAlreadyReplicating = false;
				}
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
		}
		else if (	!mIsOffline &&
				pull.getStatus() == Replication.ReplicationStatus.REPLICATION_OFFLINE){
			mIsOffline = true;
			mIsAlreadyReplicating = false;
			mCallbackHandler.handleDBResponse(STATUS_REPLICATION_OFFLINE, sitting);
		}
	}

	/**
	 * Push and pull share one URL, so local user changes go up and remote ones come down; both
	 * listeners only log progress.
	 */
	private void replicateUserDB(final String dbName, String schema, String dbLocation, boolean continuous) throws CouchbaseLiteException, MalformedURLException {
		final String usr = IxvaVikApplication.getModel().getUsername();
		final String passw = IxvaVikApplication.getModel().getPassword();

		String replicationUrl = schema.concat(Uri.encode(usr)).concat(":")
				.concat(Uri.encode(passw)).concat("@").concat(dbLocation)
				.concat("/").concat(dbName);
		Database database = IxvaVikApplication.getDatabase(dbName);
		URL url = new URL(replicationUrl);

		final Replication push = database.createPushReplication(url);
		final Replication pull = database.createPullReplication(url);

		push.setContinuous(continuous);
		pull.setContinuous(continuous);

		push.addChangeListener(new Replication.ChangeListener() {

			@Override
			public void changed(Replication.ChangeEvent event) {
				if (push.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE) {

				}
				DebugHandler.log(this, dbName + " Push " + event.getSource().getStatus() + " doc count: " + event.getSource().getLocalDatabase().getDocumentCount()
				+ " changes count: " + event.getSource().getChangesCount() + "/" + event.getSource().getCompletedChangesCount() + " continuous: " + push.isContinuous());
			}
		});
		pull.addChangeListener(new Replication.ChangeListener() {

			@Override
			public void changed(Replication.ChangeEvent event) {
				if (pull.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE) {

				}
				DebugHandler.log(this, dbName + " Pull " + event.getSource().getStatus() + " doc count: " + event.getSource().getLocalDatabase().getDocumentCount()
				+ " changes count: " + event.getSource().getChangesCount() + "/" + event.getSource().getCompletedChangesCount() + " continuous: " + pull.isContinuous());
			}
		});

		push.start();
		pull.start();

		// Stored so stopReplication can reach them; a second call overwrites the earlier pair
		// without stopping it.
		mUserDbPush = push;
		mUserDbPull = pull;
	}

	/**
	 * Stops the replications this syncer started (user push and pull, structural pull).
	 */
	public void stopReplication() {
		// Null entries are skipped, so replications that were never started are simply passed
		// over.
		for (Replication replication : new Replication[] {mUserDbPush, mUserDbPull, mStructDbPull}) {
			if (replication != null) {
				replication.stop();
			}
		}
	}

	/**
	 * Returns null when either id is null, the document has no current revision, the attachment is
	 * missing, or a CouchbaseLiteException occurs; otherwise the caller must close the returned
	 * stream.
	 */
	public InputStream getAttachmentCBL(String dbName, String documentId, String attachmentName) {
		InputStream attachmentIS = null;
		if (documentId != null && attachmentName != null) {

			Document doc;
			try {
				doc = IxvaVikApplication.getDatabase(dbName).getDocument(documentId);
				Attachment attachment = doc.getCurrentRevision() == null ? null : doc.getCurrentRevision().getAttachment(attachmentName);
				if(attachment != null){
					attachmentIS =  attachment.getContent();
				}
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
		}
		return attachmentIS;
	}
	
	/**
	 * Fetches from the remote server over HTTP through a new Ektorp connector on each call; any
	 * exception is printed and yields null.
	 */
	public AttachmentInputStream getAttachment(String dbName, String documentId, String attachmentName) {
		CouchDbConnector dbConnector = new StdCouchDbConnector(dbName, mDBInstance);
		AttachmentInputStream attachmentIS = null;
		try
		{
			attachmentIS = dbConnector.getAttachment(documentId, attachmentName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return attachmentIS;
	}

	/*
	 * UNBINDING from AppModel related stuff:
	 */

	public void cleanUp(Context packageContext, boolean unbindCouch) {
		// cancel(true) interrupts the background work and keeps onPostExecute from running, so
		// that task's callback is not delivered.
		if (mReplicationTask != null) {
			mReplicationTask.cancel(true);
		}
		stopReplication();
		mIsAlreadyReplicating = false;
        DebugHandler.log(this, "Cleaned Up");
	}

	public boolean hasServiceBeenCalled() {
		return mHasServiceBeenCalled;
	}

	public boolean isOffline() {
		return mIsOffline;
	}

	/**
	 * Clearing the flag lets processReplicationEvent report an offline pull again.
	 */
	public void setOffline(boolean isOffline) {
		mIsOffline = isOffline;
	}	

	public Sitting getSitting(){
		return mSitting;
	}
}
