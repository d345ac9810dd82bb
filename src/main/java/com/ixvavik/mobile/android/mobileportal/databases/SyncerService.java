/*
 * Runs as an Android started service that loads one sitting's portal data. onStartCommand resolves
 * the sitting from an extra or the model's selected sitting, creates its views, then has the
 * shared CouchDBSyncer continuously replicate the sitting's portal and user databases. It then
 * starts Couchbase Lite live queries on the user, structural and download databases, which refresh
 * model state and broadcast when rows change. A background task reads every structural view into
 * the application model, the node tree and the search data. Replication outcomes arrive through
 * dbResponseHandler, which broadcasts REPLICATION_COMPLETE and stops the service; the live queries
 * are held in fields and stopped on restart and in onDestroy.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.PortalSelectionActivity;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;
import com.ixvavik.mobile.android.mobileportal.objects.OverwriteDocument;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemStructuralModificationNode;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.SearchDataHolder;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SyncerService extends Service{

	/**
	 * Action for broadcasts from sendBroadcastToFragment on timestamp, bookmark, helpdesk,
	 * progress, menu and node changes; the DATA_CHANGE_QUERY_NAME extra tells receivers which
	 * query fired.
	 */
	public static final String DATA_CHANGE = "DATA_CHANGE";
	public static final String SITTING_ID = "sittingID";
	public static final String LIST_POSITION = "listPosition";
	public static final String DATA_CHANGE_QUERY_NAME = "DATA_CHANGE_QUERY_NAME";
	public static final String DATA_CHANGE_QUIZ_HISTORY = "DATA_CHANGE_QUIZ_HISTORY";
	public static final String DATA_CHANGE_QUIZ_DASH = "DATA_CHANGE_QUIZ_DASH";
	/**
	 * The value ends with a space, so receivers must register with this constant rather than a
	 * retyped string.
	 */
	public static final String DATA_CHANGE_NOTIFICATION = "DATA_CHANGE_NOTIFICATION ";
	
	/**
	 * Query names sent in the DATA_CHANGE_QUERY_NAME extra; menu and node changes both send
	 * LIVE_QUERY_MENUNODE.
	 */
	public static final String LIVE_QUERY_HELPDESKS = "helpdesks";
	public static final String LIVE_QUERY_NOTIFICATION = "notification";
	public static final String LIVE_QUERY_BOOKMARKS = "bookmarks";
	public static final String LIVE_QUERY_QUIZDATA = "quizData";
	public static final String LIVE_QUERY_QUIZDATA_HISTORY = "quizDataHistory";
	public static final String LIVE_QUERY_PROGRESS = "progress";
	public static final String LIVE_QUERY_TIMESTAMP = "timestamp";
	public static final String LIVE_QUERY_MENUNODE = "menuNode";
	
	public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
	
	// SyncerService Intent extras
	public static final String REPLICATION_SESSION_ID = "REPLICATION_SESSION_ID";
	/**
	 * One action serves completion, failure and progress broadcasts. Progress broadcasts carry
	 * REPLICATION_PERCENTAGE_LOADED, and one-shot completions carry the session and sitting IDs.
	 * Failure broadcasts from the handler and the broadcast ending the background load carry no
	 * extras.
	 */
	public static final String REPLICATION_COMPLETE = "REPLICATION_COMPLETE";
	public static final String REPLICATION_PERCENTAGE_LOADED = "REPLICATION_PERCENTAGE_LOADED"; 
	/**
	 * Preference key holding the time replication last reported as started; dbResponseHandler
	 * writes it.
	 */
	public static final String REPLICATION_COMPLETE_TIME = "REPLICATION_COMPLETE_TIME";
	public static final String REPLICATION_MODE = "mode";
	public static final String ONE_SHOT_REPLICATION = "oneshot";
	public static final String CONTINUOUS_REPLICATION = "continuous";
	public static final String REPLICATION_ONGOING = "REPLICATION_ONGOING";
	
	public static final String CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD";

	/**
	 * Broadcast type extra sent to the detail view when the download live query delivers new rows.
	 */
	public final static String UPDATE_LIVEQUERY = "UPDATE_LIVEQUERY";

	/**
	 * A node counts as shown only when the first entry of its status list equals this value; see
	 * isVisible.
	 */
	private static final String STATUS_VISIBLE = "visible";

	/**
	 * Channel used for the status notification on API 26 and later.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "sync";
	
	/**
	 * Copied from each start intent and echoed in one-shot completion and progress broadcasts so
	 * receivers can match them to a list row; a missing extra gives 0.
	 */
	private int mListPosition;

	// LiveQueries
	private LiveQuery mUserHelpdeskLiveQuery;
	/**
	 * Each query field doubles as a guard: its setup method builds a query only while the field is
	 * null, and stopLiveQueries resets it to null.
	 */
	private LiveQuery mUserNotificationsLiveQuery;
	private LiveQuery mUserQuizLiveQuery;
	private LiveQuery mUserProgressLiveQuery;
	private LiveQuery mUserBookmarkLiveQuery;
	private LiveQuery mStructHelpdeskLiveQuery;
	private LiveQuery mStructMenuLiveQuery;
	private LiveQuery mStructNodeLiveQuery;
	private LiveQuery mStructClassnotesLiveQuery;
	private LiveQuery mStructRecordingLiveQuery;
	private LiveQuery mStructHtmlLiveQuery;
	private LiveQuery mStructQuestionLiveQuery;
	private LiveQuery mStructBookmarkLiveQuery;
	private LiveQuery mUserTimestampLiveQuery;
	private LiveQuery mUserExclusionLiveQuery;
	private LiveQuery mStructProgressLiveQuery;
	private LiveQuery mDownloadLiveQuery;
	private LiveQuery mStructScorecardLiveQuery;
	private LiveQuery mStructPiechartLiveQuery;
	private LiveQuery mStructTestListOdcLiveQuery;
	private LiveQuery mStructTestOdcLiveQuery;
	private LiveQuery mStructDefaultTestConfigurationLiveQuery;
	private LiveQuery mStructTestConfigurationLiveQuery;
	private LiveQuery mStructTextLiveQuery;

	private static final String LOGTAG = "SyncerService";
	
	/**
	 * Menu types read from menu nodes in getAllNodes. Only primary nodes enter the primary menu
	 * structure, and only primary or secondary ones enter the tree and search data.
	 */
	protected static final String MENU_TYPE_PRIMARY = "primary";
	protected static final String MENU_TYPE_SECONDARY = "secondary";
	protected static final String MENU_TYPE_GLOBAL = "global";
	protected static final String MENU_TYPE_SMALLPRINT = "smallprint";

	@Override
	public void onDestroy() {
		// Stopping the queries first means their listeners no longer touch the model or broadcast
		// once the service is gone.
		stopLiveQueries();
		super.onDestroy();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		mListPosition = intent.getIntExtra(LIST_POSITION, 0);
		
		Sitting sitting = null;
		// With a sitting ID the sitting is read from the "sitting" database; without one, the
		// model's selected sitting is used.
		String sittingID = intent.getStringExtra(SyncerService.SITTING_ID);
		Database db;
		try {
			db = IxvaVikApplication.getDatabase("sitting");
			sitting = sittingID != null ? new Sitting(db.getDocument(sittingID)) : IxvaVikApplication.getModel().getSittings().get(IxvaVikApplication.getModel().getSelectedSittingIndex());
			// Both view sets are created before replication and the live queries start, so the
			// queries made afterwards find their views.
			IxvaVikApplication.createStructuralViews(sitting.getDatabaseName());
			IxvaVikApplication.createUserViews(sitting.getUserData_database_name());
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
			// Report the failed setup the way a failed replication setup is reported.
			dbResponseHandler.handleDBResponse(Errors.ERROR_NETWORK_ERROR, sitting);
			// Setup failed, so nothing is replicated or loaded for this command.
			return Service.START_NOT_STICKY;
		}
		
		startContinuousReplicationTask(sitting);
			
		// START_NOT_STICKY keeps the system from restarting a killed service with a null intent,
		// which the first line of this method would dereference.
		return Service.START_NOT_STICKY;
	}
		
	/**
	 * Marks the model as not fully loaded, then runs a one-shot replication through a new syncer
	 * queued in the model's download sync queue. If the queue already has a head, that syncer is
	 * removed and cancelled before the new one is queued and started.
	 */
	private void startDatabaseAndLogin(Sitting sitting) {		
		
		Utils.debugAllThreads();		
			
		IxvaVikApplication.getModel().setFullyLoaded(false);
			
		if(IxvaVikApplication.getModel().getDownloadSyncQueue().peek() == null) {
			IxvaVikApplication.getModel().getDownloadSyncQueue().add(new CouchDBSyncer(getApplicationContext(), dbResponseHandler));
			IxvaVikApplication.getModel().getDownloadSyncQueue().peek().replicatePortalAndUserDatabases(sitting.getDatabaseName(), false, sitting);
		}else {
			CouchDBSyncer oldSyncer = IxvaVikApplication.getModel().getDownloadSyncQueue().poll();
			oldSyncer.cancelTask();
			
			IxvaVikApplication.getModel().getDownloadSyncQueue().add(new CouchDBSyncer(getApplicationContext(), dbResponseHandler));
			IxvaVikApplication.getModel().getDownloadSyncQueue().peek().replicatePortalAndUserDatabases(sitting.getDatabaseName(), false, sitting);
		}				
	}
	
	/**
	 * Reuses the model's shared syncer for a non-continuous replication, so the syncer must
	 * already exist; startContinuousReplicationTask creates it.
	 */
	protected void startOneShotReplicationTask(Sitting sitting) {
		// Replicate the one-shot items
		IxvaVikApplication.getModel().getSyncer().replicatePortalAndUserDatabases(sitting.getDatabaseName(), false, sitting);
	}
	
	protected void startContinuousReplicationTask(Sitting sitting) {
		
		// The shared syncer is created once. An existing one gets this instance's handler, so its
		// callbacks reach the running service and not one that has stopped.
		if(IxvaVikApplication.getModel().getSyncer() == null)
			IxvaVikApplication.getModel().setSyncer(new CouchDBSyncer(getApplicationContext(), dbResponseHandler));
		else
			IxvaVikApplication.getModel().getSyncer().setDBErrorHandler(dbResponseHandler);
		
		// Stop the replications of a course started earlier before replicating this one.
		IxvaVikApplication.getModel().getSyncer().stopReplication();
		// Here we want to do a continuous replication for all resources of the sitting.
		IxvaVikApplication.getModel().getSyncer().replicatePortalAndUserDatabases(sitting.getDatabaseName(), true, sitting);	
		
		// Set up the LiveQueries responsible for updating the GUI when
		// notifications about resource changes appears.
		setupLiveQueries();

		// Load the nodes of the sitting into the model (menus, test configurations, helpdesk options ...)
		getAllNodes(sitting);
	}



	/**
	 * Receives replication statuses from the syncer. Started only records a time. One-shot
	 * completion, offline and every other code each broadcast REPLICATION_COMPLETE and stop the
	 * service. Offline is stored in the model as a network error, and any other code is stored as
	 * is, so later loading can detect it.
	 */
	private DBResponseHandler dbResponseHandler = new DBResponseHandler(){

		@Override
		public void handleDBResponse(int responseType, Sitting sitting) {
			if(responseType == CouchDBSyncer.STATUS_REPLICATION_STARTED){
				// set the time we resynced everything
				PreferenceUtils.saveString(SyncerService.this, SyncerService.REPLICATION_COMPLETE_TIME, Utils.getNowAsString());

			}else if(responseType == CouchDBSyncer.STATUS_REPLICATION_ONESHOT_COMPLETED){

				// Only this branch names the session and sitting, which tells receivers which
				// sitting finished.
				Intent intent = new Intent();
				intent.setAction(REPLICATION_COMPLETE);
				intent.putExtra(REPLICATION_SESSION_ID, sitting.getID());
				intent.putExtra(LIST_POSITION, mListPosition);
				intent.putExtra(SITTING_ID, sitting.get_id());
				sendBroadcast(intent);
				// stopSelf ends the service; onDestroy then stops the live queries.
				stopSelf();
			} else if(responseType == CouchDBSyncer.STATUS_REPLICATION_OFFLINE) {
				// Register the error so this can be detected at "load".
				IxvaVikApplication.getModel().setError(Errors.ERROR_NETWORK_ERROR);
				// Send an intent update about the download being finished/loaded... In order to update the UI
				Intent intent = new Intent();
				intent.setAction(REPLICATION_COMPLETE);
				sendBroadcast(intent);
				// Unlike the generic failure branch, offline also posts the network error
				// notification.
				showNotification(Errors.ERROR_NETWORK_ERROR);
				stopSelf();
			} else {
				// Save the error code in order to handle it properly later.
				IxvaVikApplication.getModel().setError(responseType);
				// Send an intent update about the download being finished/loaded... In order to update the UI
				Intent intent = new Intent();
				intent.setAction(REPLICATION_COMPLETE);
				sendBroadcast(intent);
				stopSelf();
			}
		}

		// Progress goes out under the same action as completion; receivers tell the two apart by
		// the percentage extra.
		@Override
		public void loadingStatus(Sitting sitting) {
			// update the progress
			Intent intent = new Intent();
			intent.setAction(REPLICATION_COMPLETE);
			intent.putExtra(REPLICATION_PERCENTAGE_LOADED, sitting.getPercentageLoaded());
			intent.putExtra(SITTING_ID, sitting.get_id());
			intent.putExtra(LIST_POSITION, mListPosition);
			sendBroadcast(intent);
		}

	};

	/**
	 * Sends a global broadcast through the Context, unlike the download updates, which go through
	 * LocalBroadcastManager. The query name lets one receiver serve several queries.
	 */
	private void sendBroadcastToFragment(String queryName, String action) {
		
		Intent intent = new Intent();
		intent.putExtra(DATA_CHANGE_QUERY_NAME, queryName);
		intent.setAction(action);
		sendBroadcast(intent);

	}

	

	/**
	 * Will setup all the live queries for updating the UI on any change
	 * in the underlying databases.
	 * 
	 */
	private void setupLiveQueries() {
		// Live queries of an earlier start may belong to another sitting.
		stopLiveQueries();
		try {

			// The databases come from the model's selected sitting, not from the sitting passed to
			// startContinuousReplicationTask, so the queries watch the selected sitting even when
			// the intent named another.
			Database userDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
			Database structuralDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
				
			setupTimestampLiveQuery(userDB);
			setupBookmarksLiveQuery(userDB);
			setupHelpdesksLiveQuery(userDB);
			// setupQuizDataLiveQuery can throw. When it does, the notification, progress,
			// download, menu, node and question queries after it stay unset until the next setup.
			setupQuizDataLiveQuery(userDB);
			setupNotificationLiveQuery(userDB);
			setupProgressLiveQuery(userDB);
			setupDownloadLiveQuery(userDB);
			setupMenuLiveQuery(structuralDB);
			setupNodeLiveQuery(structuralDB);
				
			setupQuestionQuery(structuralDB);
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Stops the live queries set up by setupLiveQueries and forgets them.
	 */
	private void stopLiveQueries() {
		// Only non-null queries are stopped, so this can run before any setup, as it does at the
		// start of setupLiveQueries.
		for (LiveQuery liveQuery : new LiveQuery[] {mUserTimestampLiveQuery, mUserBookmarkLiveQuery, mUserHelpdeskLiveQuery,
				mUserQuizLiveQuery, mUserNotificationsLiveQuery, mUserProgressLiveQuery, mDownloadLiveQuery,
				mStructMenuLiveQuery, mStructNodeLiveQuery, mStructQuestionLiveQuery}) {
			if (liveQuery != null) {
				liveQuery.stop();
			}
		}
		// Resetting the fields reopens the null guards, so the next setup builds fresh queries.
		// Late events from the stopped queries then fail the source check in their listeners.
		mUserTimestampLiveQuery = null;
		mUserBookmarkLiveQuery = null;
		mUserHelpdeskLiveQuery = null;
		mUserQuizLiveQuery = null;
		mUserNotificationsLiveQuery = null;
		mUserProgressLiveQuery = null;
		mDownloadLiveQuery = null;
		mStructMenuLiveQuery = null;
		mStructNodeLiveQuery = null;
		mStructQuestionLiveQuery = null;
	}

	  /**
	   * This method will create the livequery and add a change listener to it
	   * @param userDB user database where the views are stored.
	   */
	private void setupTimestampLiveQuery(Database userDB) {
		// Builds the query once; later calls keep the running one until stopLiveQueries clears the
		// field.
		if (this.mUserTimestampLiveQuery == null) {

			View resourceTimestampViews = userDB.getView("resource_timestamps");
			// When the view reports no rows, DBUtils defines it and the view is fetched again
			// before the query is made, so an empty timestamp set also goes through this path.
			if(resourceTimestampViews.getTotalRows() <= 0){
				DBUtils.createTimestampView(userDB);
				resourceTimestampViews = userDB.getView("resource_timestamps");
			}

			Query query = resourceTimestampViews.createQuery();
			this.mUserTimestampLiveQuery = query.toLiveQuery();

			this.mUserTimestampLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					// Ignores events from any query other than the one now held, such as one
					// replaced after stopLiveQueries.
					if(event.getSource().equals(mUserTimestampLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "Timestamp change detected. Fire off the listener");
						QueryEnumerator results = event.getRows();
						try {
							// The map replaces the model's timestamp data on the thread that
							// delivers the change; nothing is posted to the main thread here.
							ConcurrentHashMap<String, PortalItemResourceTimestamp> timestampMap = DBUtils.buildTimestampMap(results);
							IxvaVikApplication.getModel().setTimestampData(timestampMap);
							sendBroadcastToFragment(LIVE_QUERY_TIMESTAMP, DATA_CHANGE);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			this.mUserTimestampLiveQuery.start();
		}
	}
	
	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 */
	private void setupBookmarksLiveQuery(Database userDB) {
		if (this.mUserBookmarkLiveQuery == null) {
			// The user_bookmarks view is queried as is, with no creation when it is empty.
			Query bookmarkViews = userDB.getView("user_bookmarks").createQuery();
			this.mUserBookmarkLiveQuery = bookmarkViews.toLiveQuery();

			this.mUserBookmarkLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					if(event.getSource().equals(mUserBookmarkLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "Bookmarks change detected. Fire off the listener");
						QueryEnumerator results = event.getRows();
						try {
							// The list is built on the delivering thread, and only the model
							// update and broadcast move to the main thread. A null list leaves the
							// model unchanged.
							final List<BookmarkedItem> bookmarkedItems = DBUtils.buildBookmarkList(results);
							if (bookmarkedItems != null) {
								// Update the bookmarked items on the main thread, where new bookmarks are added
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										IxvaVikApplication.getModel().setBookmarkedItems(bookmarkedItems);
										sendBroadcastToFragment(LIVE_QUERY_BOOKMARKS, DATA_CHANGE);
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			this.mUserBookmarkLiveQuery.start();
		}
	}


	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 */
	private void setupHelpdesksLiveQuery(Database userDB) {
		if (this.mUserHelpdeskLiveQuery == null) {
			Query helpdeskViews = userDB.getView("user_helpdesks").createQuery();
			this.mUserHelpdeskLiveQuery = helpdeskViews.toLiveQuery();

			this.mUserHelpdeskLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {

					if(event.getSource().equals(mUserHelpdeskLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "Helpdesk change detected. Fire off the listener");
						QueryEnumerator results = event.getRows();
						try {
							final List<HelpdeskTickets> helpdeskTickets = DBUtils.buildHelpdeskList(results);
							if (helpdeskTickets != null) {
								// Update the helpdesk tickets on the main thread, telling the helpdesk listener about each one
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										// The model's ticket list is emptied, then the tickets are
										// passed one by one from last to first; for example, three
										// tickets go at indexes 2, 1, 0.
										IxvaVikApplication.getModel().setHelpdeskTickets(new ArrayList<HelpdeskTickets>());
										for (int i = helpdeskTickets.size() - 1; i >= 0; i--) {
											IxvaVikApplication.getModel().notifyHelpdeskDataChangedRemotely(helpdeskTickets.get(i));
										}
										sendBroadcastToFragment(LIVE_QUERY_HELPDESKS, DATA_CHANGE);
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}


				}
			});
			this.mUserHelpdeskLiveQuery.start();
		}
	}

	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 * @throws IOException 
	 * @throws CouchbaseLiteException 
	 */
	private void setupQuizDataLiveQuery(Database userDB) throws CouchbaseLiteException, IOException {
		if (this.mUserQuizLiveQuery == null) {

			// An empty view is redefined through DBUtils and fetched again, as for timestamps.
			View testStatusViews = userDB.getView("tests_by_status");
			if(testStatusViews.getTotalRows() <= 0){
				DBUtils.createUserQuizView(userDB);
				testStatusViews = userDB.getView("tests_by_status");
			}

			Query query = testStatusViews.createQuery();

			this.mUserQuizLiveQuery = query.toLiveQuery();

			this.mUserQuizLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {

					if(event.getSource().equals(mUserQuizLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "QuizData change detected. Fire off the listener");
						// The rows are captured here and only read later, inside the posted
						// runnable.
						final QueryEnumerator results = event.getRows();
						// Read the quizzes on the main thread, where a local save puts its quiz into the model:
						// rows of an earlier change, read before that save, would bring back the older copy
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								try {
									ConcurrentHashMap<String, PortalItemQuizData> quizDataMap = DBUtils.buildQuizMap(results);
									IxvaVikApplication.getModel().setQuizData(quizDataMap);
									sendBroadcastToFragment(LIVE_QUERY_QUIZDATA, DATA_CHANGE_QUIZ_DASH);
									sendBroadcastToFragment(LIVE_QUERY_QUIZDATA_HISTORY, DATA_CHANGE_QUIZ_HISTORY);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});

			// Load data into RAM
			QueryEnumerator testResultEnum = query.run();
			// Filling the model before start means screens opened before the first change event
			// already see quiz data.
			ConcurrentHashMap<String, PortalItemQuizData> quizDataMap = DBUtils.buildQuizMap(testResultEnum);
			IxvaVikApplication.getModel().setQuizData(quizDataMap);

			// Start listening for changes
			this.mUserQuizLiveQuery.start();
		}
	}

	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 */
	private void setupNotificationLiveQuery(Database userDB) {
		if (this.mUserNotificationsLiveQuery == null) {
			// notificationviews is queried without any check for rows.
			Query query = userDB.getView("notificationviews").createQuery();
			this.mUserNotificationsLiveQuery = query.toLiveQuery();

			this.mUserNotificationsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					if(event.getSource().equals(mUserNotificationsLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "Notification change detected. Fire off the listener");
						QueryEnumerator results = event.getRows();
						try {
							List<NotificationItems> notifications = DBUtils.buildNotificationList(results);
							// The model is updated on the delivering thread, and the broadcast
							// uses the notification action, whose value ends in a space.
							if (notifications != null) {
								// Update the notifications
								IxvaVikApplication.getModel().setNotifications(notifications);
								sendBroadcastToFragment(LIVE_QUERY_NOTIFICATION, DATA_CHANGE_NOTIFICATION);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			this.mUserNotificationsLiveQuery.start();
		}
	}

	
	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 */
	public void setupProgressLiveQuery(Database userDB) {
		if (this.mUserProgressLiveQuery == null) {
			Query progressViews = userDB.getView("progressviews").createQuery();
			this.mUserProgressLiveQuery = progressViews.toLiveQuery();

			this.mUserProgressLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					// Logs before the source check, so events of a replaced query are logged but
					// not broadcast. The rows are not read; receivers only learn that progress
					// changed.
					DebugHandler.log(SyncerService.class.getSimpleName(), "Progress change detected. Fire off the listener");
					if(event.getSource().equals(mUserProgressLiveQuery)) {
						sendBroadcastToFragment(LIVE_QUERY_PROGRESS, DATA_CHANGE);
					}
				}
			});
			this.mUserProgressLiveQuery.start();
		}
	}	
	
	/**
	 * This method will create the livequery and add a change listener to it
	 * @param db structural database where the views are stored.
	 */
	public void setupMenuLiveQuery(Database db) {
		if (this.mStructMenuLiveQuery == null) {
			// menuID_by_ERPID is queried without a check for rows; the node query below creates
			// its view when empty.
			Query menuViews = db.getView("menuID_by_ERPID").createQuery();
			this.mStructMenuLiveQuery = menuViews.toLiveQuery();

			this.mStructMenuLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					DebugHandler.log(SyncerService.class.getSimpleName(), "Menu change detected. Fire off the listener");
					if(event.getSource().equals(mStructMenuLiveQuery)) {
						// Menu and node changes share LIVE_QUERY_MENUNODE, so a receiver cannot
						// tell which of the two changed.
						sendBroadcastToFragment(LIVE_QUERY_MENUNODE, DATA_CHANGE);
					}
				}
			});
			this.mStructMenuLiveQuery.start();
		}
	}	
	
	/**
	 * This method will create the livequery and add a change listener to it
	 * @param structuralDB structural database where the views are stored.
	 */
	public void setupNodeLiveQuery(Database structuralDB) {
		if (this.mStructNodeLiveQuery == null) {
			View nodeViews = structuralDB.getView("nodeID_by_ERPID");
			// An empty node view is redefined through DBUtils and fetched again before the query
			// is made.
			if(nodeViews.getTotalRows() <= 0){
				DBUtils.createNodeView(structuralDB);
				nodeViews = structuralDB.getView("nodeID_by_ERPID");
			}
			
			Query queryDoc = nodeViews.createQuery();
			this.mStructNodeLiveQuery = queryDoc.toLiveQuery();

			this.mStructNodeLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					DebugHandler.log(SyncerService.class.getSimpleName(), "Node change detected. Fire off the listener");
					if(event.getSource().equals(mStructNodeLiveQuery)) {
						sendBroadcastToFragment(LIVE_QUERY_MENUNODE, DATA_CHANGE);
					}
				}
			});

			this.mStructNodeLiveQuery.start();
		}
	}	

	/**
	 * This method will create the livequery and add a change listener to it
	 * @param userDB user database where the views are stored.
	 */
	public void setupDownloadLiveQuery(Database userDB) {
		// The download and structural databases are opened on every call, even when the query
		// already exists; only the query setup is guarded.
		try {
			Database downloadDB = IxvaVikApplication.getDatabase("download");
			Database structuralDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
			if (this.mDownloadLiveQuery == null) {
				
				View userDownloadViews = downloadDB.getView("downloadview");
				if(userDownloadViews.getTotalRows() <= 0){
					DBUtils.createDownloadView(downloadDB);
					userDownloadViews = downloadDB.getView("downloadview");
				}
				
				Query query = userDownloadViews.createQuery();
				this.mDownloadLiveQuery = query.toLiveQuery();

				this.mDownloadLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

					@Override
					public void changed(LiveQuery.ChangeEvent event) {

						if(event.getSource().equals(mDownloadLiveQuery)) {
							QueryEnumerator results = event.getRows();
							try {
								Sitting selectedSitting = IxvaVikApplication.getModel().getSelectedSitting();
								// With no selected sitting the event is dropped, and the model
								// keeps its previous downloads.
								if ( selectedSitting == null ) {
									return;
								}
								// Update downloads
								ArrayList<ResourceDownload> downloadList = DBUtils.buildDownloadList(results, selectedSitting);
								
								// Fill in the timestamps and resources of each download
								for (ResourceDownload currDl: downloadList) {
									DebugHandler.log("SyncerService", currDl.toString());
									
									// Couchbase Lite's getDocument returns a document even for an
									// ID that was never saved. A null current revision marks that
									// case, so only stored timestamps and resources are attached.
									if ( currDl.getTimestampID() != null ) {
										Document timestampDoc = userDB.getDocument(currDl.getTimestampID());
										if ( timestampDoc.getCurrentRevision() != null ) {
											currDl.setTimestamp(new PortalItemResourceTimestamp(timestampDoc));
										}
									}
									if ( currDl.getResourceID() != null ) {
										// This is the structural database opened at setup, while
										// selectedSitting is read at each event, so resources keep
										// coming from the setup-time sitting's database.
										Document resourceDocument = structuralDB.getDocument(currDl.getResourceID());
										if ( resourceDocument.getCurrentRevision() != null ) {
											currDl.setResource(new PortalItemResourceNode(resourceDocument));
										}
									} 									
								}
								// Keyed by resource ID; see buildDownloadMap for duplicates.
								HashMap<String, ResourceDownload> downloadMap = buildDownloadMap(downloadList);

								// The list and the map replace the model's values together, so
								// lookups by resource ID match the list.
								IxvaVikApplication.getModel().setDownloadList(downloadList);
								IxvaVikApplication.getModel().setDownloadMap(downloadMap);
								
								if (downloadMap != null) {
									// Update the downloads list in the UI
									Intent dmIntent = new Intent(ResourceDownloadManager.BROADCAST_DM);
									// The list screen gets BROADCAST_DM and the detail view gets
									// BROADCAST_DETAIL tagged UPDATE_LIVEQUERY, both as local
									// broadcasts.
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dmIntent);
									// Update detail view
									Intent intent = new Intent(ResourceDownloadManager.BROADCAST_DETAIL);
									intent.putExtra(ResourceDownloadManager.EXTRA_BROADCAST_TYPE, UPDATE_LIVEQUERY);
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (CouchbaseLiteException e) {
								e.printStackTrace();
							}
						}


					}
				});
				// Started before the initial run. The initial list attaches no timestamps or
				// resources; only the listener adds them.
				this.mDownloadLiveQuery.start();
				QueryEnumerator results = query.run();
				ArrayList<ResourceDownload> downloadList = DBUtils.buildDownloadList(results, IxvaVikApplication.getModel().getSelectedSitting());
				HashMap<String, ResourceDownload> downloadMap = buildDownloadMap(downloadList);

				IxvaVikApplication.getModel().setDownloadList(downloadList);
				IxvaVikApplication.getModel().setDownloadMap(downloadMap);
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Maps each download by its resource ID. When two downloads share a resource ID, the later one
	 * wins; for example, [A(r1), B(r1)] gives {r1: B}. An empty list gives an empty map, never
	 * null.
	 */
	public HashMap<String, ResourceDownload> buildDownloadMap(List<ResourceDownload> modelDownloads) {
		HashMap<String, ResourceDownload> downloadMap = new HashMap<String, ResourceDownload>();
		
		for (ResourceDownload dl : modelDownloads) {
			downloadMap.put(dl.getResourceID(), dl);
		}
		return downloadMap;
	}

	
	/**
	 * This method will create the livequery and add a change listener to it
	 * @param db structural database where the views are stored.
	 * @throws CouchbaseLiteException 
	 */
	public void setupQuestionQuery(Database db) throws CouchbaseLiteException {

		if (this.mStructQuestionLiveQuery == null) {

			View orderedDisplayComponentViews = db.getView("question_node");
			// An empty question view is redefined through DBUtils and fetched again before the
			// query is made.
			if(orderedDisplayComponentViews.getTotalRows() <= 0){
				DBUtils.createQuestionView(db);
				orderedDisplayComponentViews = db.getView("question_node");
			}

			Query query = orderedDisplayComponentViews.createQuery();

			this.mStructQuestionLiveQuery = query.toLiveQuery();
			this.mStructQuestionLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

				@Override
				public void changed(LiveQuery.ChangeEvent event) {
					if(event.getSource().equals(mStructQuestionLiveQuery)) {
						DebugHandler.log(SyncerService.class.getSimpleName(), "Question change detected. Fire off the listener");
					}
				}
			});

			query.run();
		}
	}

	/**
	 * Builds a question list from the rows and does not keep it, then replaces the model's
	 * questions and question data with empty maps. An IOException while building is printed, and
	 * the maps are still cleared.
	 */
	private void loadQuestionsToRAM(QueryEnumerator results) {

		try {
			DBUtils.buildQuestionList(results);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ConcurrentHashMap<String, ArrayList<String>> questions = new ConcurrentHashMap<String, ArrayList<String>>();
		ConcurrentHashMap<String, Object> questionsDataMap = new ConcurrentHashMap<String, Object>();


		IxvaVikApplication.getModel().setQuestions(questions);
		IxvaVikApplication.getModel().setQuestionsDataMap(questionsDataMap);
	}




	/**
	 * This method read all the nodes in the structural tables and
	 * populates the Model and the Tree
	 *
	 */
	private void getAllNodes(final Sitting sitting) {
		
		// Progress 50 is set on the caller's thread before the task starts. The task raises it to
		// 60, 70, 80 and 90, and to 100 whether or not loading failed.
		updateProgress(50);

		// The whole load runs off the main thread; only the error, the broadcast and the
		// notification are left to onPostExecute on the main thread.
		AsyncTask<Void, Void, Void> createIndexes = new AsyncTask<Void, Void, Void>(){

			// Stays -1 when loading succeeds. Any exception sets it to the network error code,
			// which onPostExecute stores in the model and shows as a notification.
			private int mError = -1; 
			
			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					// these will hold the objects that wil be saved to the model
					ConcurrentHashMap<String, PortalItemBaseNode> allNodes = new ConcurrentHashMap<String, PortalItemBaseNode>();
					// The structure is gathered in fresh collections and published only at the
					// end, so a failure part way through leaves the model's previous tree, maps
					// and menus in place.
					ConcurrentHashMap<String, PortalItemResourceTimestamp> timestampMap = new ConcurrentHashMap<String, PortalItemResourceTimestamp>();
					ConcurrentHashMap<String, ArrayList<String>> questions = new ConcurrentHashMap<String, ArrayList<String>>();
					ConcurrentHashMap<String, Object> questionsDataMap = new ConcurrentHashMap<String, Object>();
					ArrayList<PortalItemBaseNode> primaryMenuStructure = new ArrayList<PortalItemBaseNode>();
					ArrayList<PortalItemBaseNode> overflowMenuItems = new ArrayList<PortalItemBaseNode>();
					ArrayList<SearchDataHolder> searchData = new ArrayList<SearchDataHolder>();
					ConcurrentHashMap<String, PortalItemQuizData> quizDataMap = new ConcurrentHashMap<String, PortalItemQuizData>();
					
					ArrayList<PortalItemOrderedDisplayComponent> testListOfTestsOrderedDisplayComponentList = new ArrayList<PortalItemOrderedDisplayComponent>();
					ArrayList<PortalItemDefaultTestConfiguration> defaultTestConfigurationList = new ArrayList<PortalItemDefaultTestConfiguration>();
					
					// This tree will hold the node hierarchy
					Tree tree = new Tree();
					// The tree gets node "0" before any portal node; edges are added only once all
					// IDs are known.
					tree.createNode("0");
					
					// get the exclusions so we can make our decisions
					Database userDB = IxvaVikApplication.getDatabase(sitting.getUserData_database_name());
					Database structDB = IxvaVikApplication.getDatabase(sitting.getDatabaseName());
					
					// Exclusions are read first from the user database because every visibility
					// check below needs them.
					Query modificationNodesQuery = userDB.getView("structural_modification").createQuery();
					QueryEnumerator queryEnum = modificationNodesQuery.run();
					List<PortalItemStructuralModificationNode> exclusionNodeList = DBUtils.buildExclusionList(queryEnum);
					
					
					queryEnum = structDB.getView("menuID_by_ERPID").createQuery().run();
					// Menu and node views go through the same builder, each given the exclusion
					// list.
					List<PortalItemBaseNode> menuNodeList = DBUtils.buildMenuList(queryEnum, exclusionNodeList);
					updateProgress(60);
						
					queryEnum = structDB.getView("nodeID_by_ERPID").createQuery().run();
					List<PortalItemBaseNode> portalItemNodeList = DBUtils.buildMenuList(queryEnum, exclusionNodeList);
					updateProgress(70);
										
					queryEnum = structDB.getView("recordingID_by_ParentNodeAndEquivalence").createQuery().run();
					List<PortalItemResourceNode> recordingNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("pdfID_by_ERPID").createQuery().run();
					List<PortalItemResourceNode> classNoteNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("htmlID_by_ERPID").createQuery().run();
					List<PortalItemResourceNode> htmlNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("helpdeskviews").createQuery().run();
					List<PortalItemResourceNode> helpdeskNodeList = DBUtils.buildResourceList(queryEnum);
					// We also need to fill one parameter in the model so let's do it right here!
					if ( !(helpdeskNodeList == null || helpdeskNodeList.isEmpty() )) {
						// Only the first helpdesk node's options are used. They are written to the
						// model at once, before the rest of the load can fail.
						PortalItemResourceNode node = helpdeskNodeList.get(0);
						IxvaVikApplication.getModel().setHelp_from_options(node.getHelp_from_options());
					}
					
					queryEnum = structDB.getView("bookmarksviews").createQuery().run();
					List<PortalItemResourceNode> bookmarkNodeList = DBUtils.buildResourceList(queryEnum);

					queryEnum = structDB.getView("progress").createQuery().run();
					List<PortalItemResourceNode> progressNodeList = DBUtils.buildResourceList(queryEnum);

					queryEnum = structDB.getView("piechart").createQuery().run();
					List<PortalItemResourceNode> piechartNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("scorecard").createQuery().run();
					List<PortalItemResourceNode> scorecardNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("tests").createQuery().run();
					List<PortalItemOrderedDisplayComponent> testOrderedDisplayComponentNodeList = DBUtils.buildOdcList(queryEnum);

					queryEnum = structDB.getView("list_of_tests").createQuery().run();
					List<PortalItemOrderedDisplayComponent> testlotOrderedDisplayComponentNodeList = DBUtils.buildOdcList(queryEnum);
					
					queryEnum = structDB.getView("default_test_config").createQuery().run();
					List<PortalItemDefaultTestConfiguration> defaultTestConfigurationNodeList = DBUtils.buildDefaultConfigList(queryEnum);
					
					queryEnum = structDB.getView("test_config").createQuery().run();
					List<PortalItemResourceNode> testConfigurationNodeList = DBUtils.buildResourceList(queryEnum);
					
					queryEnum = structDB.getView("textID_by_ERPNodeID").createQuery().run();
					List<PortalItemResourceNode> textNodeList = DBUtils.buildResourceList(queryEnum);
					
					updateProgress(80);
					
					ArrayList<String> allIDs = new ArrayList<String>();
					
					// -- QUESTION NODES --	
					queryEnum = structDB.getView("question_node").createQuery().run();
					List<Object> questionNodeList = DBUtils.buildQuestionList(queryEnum);
					
					updateProgress(90);
					
					// -- RESOURCE TIMESTAMP NODES --
					queryEnum = userDB.getView("resource_timestamps").createQuery().run();
					List<PortalItemResourceTimestamp> timeStampList = DBUtils.buildTimestampList(queryEnum);
					
					
					// -- MAKE SURE DOWNLOADS ARE SETUP PROPERLY --
					Database downloadDB = IxvaVikApplication.getDatabase("download");
					// setupLiveQueries normally has created this query already; this branch covers
					// a start where it did not, such as when an earlier setup step threw. This
					// listener attaches no timestamps or resources and sends no detail broadcast.
					if (mDownloadLiveQuery == null) {
						Query downloadQuery = downloadDB.getView("downloadview").createQuery();
						mDownloadLiveQuery = downloadQuery.toLiveQuery();

						mDownloadLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

							@Override
							public void changed(LiveQuery.ChangeEvent event) {

								if(event.getSource().equals(mDownloadLiveQuery)) {
									QueryEnumerator results = event.getRows();
									try {
										Sitting selectedSitting = IxvaVikApplication.getModel().getSelectedSitting();
										if ( selectedSitting == null ) {
											return;
										}
										// Update downloads
										ArrayList<ResourceDownload> downloadList = DBUtils.buildDownloadList(results, selectedSitting);
										HashMap<String, ResourceDownload> downloadMap = buildDownloadMap(downloadList);

										IxvaVikApplication.getModel().setDownloadList(downloadList);
										IxvaVikApplication.getModel().setDownloadMap(downloadMap);
										
											if (downloadMap != null) {
												// Update the downloads list in the UI
												Intent dmIntent = new Intent(ResourceDownloadManager.BROADCAST_DM);
												LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dmIntent);
											}
									} catch (IOException e) {
										e.printStackTrace();
									} catch (CouchbaseLiteException e) {
										e.printStackTrace();
									}
								}
							}
						});
						mDownloadLiveQuery.start();
						QueryEnumerator results = downloadQuery.run();
						ArrayList<ResourceDownload> downloadList = DBUtils.buildDownloadList(results, IxvaVikApplication.getModel().getSelectedSitting());
						HashMap<String, ResourceDownload> downloadMap = buildDownloadMap(downloadList);

						IxvaVikApplication.getModel().setDownloadList(downloadList);
						IxvaVikApplication.getModel().setDownloadMap(downloadMap);
					}
					
					// -- USER HELPDESK NODES --
					queryEnum = userDB.getView("user_helpdesks").createQuery().run();
					List<HelpdeskTickets> helpdeskTicketList = DBUtils.buildHelpdeskList(queryEnum);
					// Tickets, bookmarks and notifications go into the model as soon as they are
					// read, unlike the structure held for the end. A null list keeps the old
					// value.
					if (helpdeskTicketList != null) {
						IxvaVikApplication.getModel().setHelpdeskTickets(helpdeskTicketList);
					}
					
					// -- USER BOOKMARK NODES --
					queryEnum = userDB.getView("user_bookmarks").createQuery().run();
					List<BookmarkedItem> bookmarkList = DBUtils.buildBookmarkList(queryEnum);
					if (bookmarkList != null) {
						IxvaVikApplication.getModel().setBookmarkedItems(bookmarkList);
					}
					
					// -- USER NOTIFICATION NODES --
					queryEnum = userDB.getView("notificationviews").createQuery().run();
					List<NotificationItems> notificationItemList = DBUtils.buildNotificationList(queryEnum);
					if (notificationItemList != null) {
						IxvaVikApplication.getModel().setNotifications(notificationItemList);
					}
					
					// -- QUIZ NODES --
					queryEnum = userDB.getView("tests_by_status").createQuery().run();
					List<PortalItemQuizData> quizDataList = DBUtils.buildQuizList(queryEnum);

					String startMenuERPID = null;
					
					// Get the first exclusion (if it exists)
					PortalItemStructuralModificationNode exclusions = null;
					// Only the first structural modification document is applied. With none,
					// visibility rests on each node's own status.
					if ( exclusionNodeList != null && !exclusionNodeList.isEmpty()) {
						exclusions = exclusionNodeList.get(0);
					}
					
					// Put everything in a hashtable for easy lookup
					
					// -- PORTAL ITEM NODES --
					if (portalItemNodeList != null) {
						// Only visible nodes enter the data map, tree and search data. The search
						// title is "short description - title" when a short description exists,
						// for example "M1 - Algebra"; otherwise it is the title alone.
						for (int i = 0, j = portalItemNodeList.size(); i < j; i++) {
							PortalItemBaseNode node = portalItemNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allNodes.put(node.getId(), node);
								allIDs.add(node.getId());	
								tree.createNode(node.getId());

								String searchTitle;
								if (node.getShort_description() != null) {
									searchTitle = node.getShort_description() + " - " + node.getTitle();	
								} else {
									searchTitle = node.getTitle();
								}
								searchData.add(new SearchDataHolder(searchTitle, node.getId()));		
							}
						}
					}

					// Visible resource nodes go into the data map and tree but not into the search
					// data.
					if (recordingNodeList != null) {
						for (int i = 0, j = recordingNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = recordingNodeList.get(i);
							
							if ( isVisible(node, exclusions)) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}

					if (classNoteNodeList != null) {
						for (int i = 0, j = classNoteNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = classNoteNodeList.get(i);
							
							if ( isVisible(node, exclusions)) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}

					}

					if (htmlNodeList != null) {
						for (int i = 0, j = htmlNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = htmlNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}

					}

					if (helpdeskNodeList != null) {
						for (int i = 0, j = helpdeskNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = helpdeskNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}

					}

					if (bookmarkNodeList != null) {
						for (int i = 0, j = bookmarkNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = bookmarkNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}
					
					if (progressNodeList != null) {
						for (int i = 0, j = progressNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = progressNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}
					
					if (piechartNodeList != null) {
						for (int i = 0, j = piechartNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = piechartNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}
					
					if (scorecardNodeList != null) {
						for (int i = 0, j = scorecardNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = scorecardNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}
					
					// Test ordered display components and default test configurations skip the
					// visibility check and are always added; both test views feed one list.
					if (testOrderedDisplayComponentNodeList != null) {
						for (int i = 0, j = testOrderedDisplayComponentNodeList.size(); i < j; i++) {
							PortalItemOrderedDisplayComponent node = testOrderedDisplayComponentNodeList.get(i);
							allIDs.add(node.getId());
							tree.createNode(node.getId());
							allNodes.put(node.getId(), node);
							testListOfTestsOrderedDisplayComponentList.add(node);
						}
					}
					
					if (testlotOrderedDisplayComponentNodeList != null) {
						for (int i = 0, j = testlotOrderedDisplayComponentNodeList.size(); i < j; i++) {
							PortalItemOrderedDisplayComponent node = testlotOrderedDisplayComponentNodeList.get(i);
							allIDs.add(node.getId());
							tree.createNode(node.getId());
							allNodes.put(node.getId(), node);
							testListOfTestsOrderedDisplayComponentList.add(node);
						}
					}
					
					if (defaultTestConfigurationNodeList != null) {
						for (int i = 0, j = defaultTestConfigurationNodeList.size(); i < j; i++) {
							PortalItemDefaultTestConfiguration node = defaultTestConfigurationNodeList.get(i);
							allIDs.add(node.getId());
							tree.createNode(node.getId());
							allNodes.put(node.getId(), node);
							defaultTestConfigurationList.add(node);
						}
					}
					
					if (testConfigurationNodeList != null) {
						for (int i = 0, j = testConfigurationNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = testConfigurationNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}
					
					if (textNodeList != null) {
						for (int i = 0, j = textNodeList.size(); i < j; i++) {
							PortalItemResourceNode node = textNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								allIDs.add(node.getId());
								tree.createNode(node.getId());
								allNodes.put(node.getId(), node);
							}
						}
					}

					// Questions are not added to the tree. Each is stored by its ID and listed
					// under every parent; for example, q1 with parents n1 and n2 gives {n1: [q1],
					// n2: [q1]}. Objects of other types are ignored.
					if (questionNodeList != null) {
						for (int i = 0, j = questionNodeList.size(); i < j; i++) {
							Object object = questionNodeList.get(i);
							if (object instanceof PortalItemMultipleChoiceQuestion) {
								PortalItemMultipleChoiceQuestion node = (PortalItemMultipleChoiceQuestion)questionNodeList.get(i);
								questionsDataMap.put(node.getId(), object);
								for (String id : node.getParent_IDs()) {
									if (!questions.containsKey(id)) {
										ArrayList<String> listOfQuestions = new ArrayList<String>();
										listOfQuestions.add(node.getId());
										questions.put(id, listOfQuestions);
									} else {
										questions.get(id).add(node.getId());
									}
								}
							} else if (object instanceof PortalItemFillBlanksQuestion) {
								PortalItemFillBlanksQuestion node = (PortalItemFillBlanksQuestion)questionNodeList.get(i);
								questionsDataMap.put(node.getId(), object);
								for (String id : node.getParent_IDs()) {
									if (!questions.containsKey(id)) {
										ArrayList<String> listOfQuestions = new ArrayList<String>();
										listOfQuestions.add(node.getId());
										questions.put(id, listOfQuestions);
									} else {
										questions.get(id).add(node.getId());
									}
								}
							}
						}
					}

					if (menuNodeList != null) {
						for (int i = 0, j = menuNodeList.size(); i < j; i++) {
							PortalItemBaseNode node = menuNodeList.get(i);
							
							if ( isVisible(node, exclusions) ) {
								// Update the menuStructure for the primary menu
								if (MENU_TYPE_PRIMARY.equals(node.getMenu_type())) {
									primaryMenuStructure.add(node);
								}
								
								// Add menu nodes to be included in the tree and search
								if (MENU_TYPE_PRIMARY.equals(node.getMenu_type()) || MENU_TYPE_SECONDARY.equals(node.getMenu_type())) {
									allIDs.add(node.getId());
									allNodes.put(node.getId(), node);
									tree.createNode(node.getId());
	
									String title;
									if (node.getShort_description() != null) {
										title = node.getShort_description() + " - " + node.getTitle();
									} else {
										title = node.getTitle();
									}
									searchData.add(new SearchDataHolder(title, node.getId()));
								}
	
								// The start menu is the first visible menu node, of any type and
								// in list order, that has no valid parent.
								if (startMenuERPID == null) {
									if (!node.hasAValidParent() ){
										startMenuERPID = node.getId();
									}
								}
							}
						}
					}
					
					if (timeStampList != null) {
						for(int i = 0, j = timeStampList.size(); i<j; i++) {
							PortalItemResourceTimestamp timestamp = timeStampList.get(i);
							// Keyed by the timestamp's parent ID, so a later timestamp for the
							// same parent replaces an earlier one.
							timestampMap.put(timestamp.getParent_ID(), timestamp);
						}
					}
					
					if (quizDataList != null) {
						for(int i = 0, j = quizDataList.size(); i<j; i++) {
							PortalItemQuizData quizData = quizDataList.get(i);
							// Quiz entries without a parent ID are dropped; the others are keyed
							// by their own ID.
							if (quizData.getParent_ID() != null) {
								quizDataMap.put(quizData.getId(), quizData);
							}
						}
					}
					
					// Sorting fixes the order in which edges are added. An ID listed twice, such
					// as a node found in two views, is processed twice, using the last node stored
					// under that ID.
					Collections.sort(allIDs);
					
					// Create the remaining edges of the tree
					for (String portalERPID : allIDs) {
						 // this node
						PortalItemBaseNode portalNode = allNodes.get(portalERPID);
						// Every ID in allIDs was also put in allNodes, so this lookup finds a
						// node. A null parent list means no edges.
						int numParents = portalNode.getParent_IDs() == null ? 0 : portalNode.getParent_IDs().size();
						String metaData = portalNode.getTitle();
						
						// For each parent create an edge
						for (int i = 0; i < numParents; i++) {
							// One update per parent, passing this node's ID and the parent ID,
							// with the node's title as metadata.
							tree.updateNode(portalERPID, portalNode.getParent_IDs().get(i)).setMetadata(metaData);
						}
					}
					
					// Both lists are sorted by their own natural ordering before they are
					// published.
					Collections.sort(primaryMenuStructure);
					Collections.sort(searchData);
					
					// now put this into the model and the process is finished
					IxvaVikApplication.getModel().setPrimaryMenuStructure(primaryMenuStructure);
					// Published empty; nothing in this load adds overflow items.
					IxvaVikApplication.getModel().setOverflowMenuItems(overflowMenuItems);
					IxvaVikApplication.getModel().setQuestions(questions);
					IxvaVikApplication.getModel().setQuestionsDataMap(questionsDataMap);
					IxvaVikApplication.getModel().setDataMap(allNodes);
					IxvaVikApplication.getModel().setSearchData(searchData);
					IxvaVikApplication.getModel().setTree(tree);
					IxvaVikApplication.getModel().setTimestampData(timestampMap);
					IxvaVikApplication.getModel().setQuizData(quizDataMap);
					
					IxvaVikApplication.getModel().setCurrSelectedBookmarkedQuestion(null);
					
					IxvaVikApplication.getModel().setMenuNodes(menuNodeList);
					IxvaVikApplication.getModel().setStructuralNodes(portalItemNodeList);
					IxvaVikApplication.getModel().setClassNotesNodes(classNoteNodeList);
					IxvaVikApplication.getModel().setRecordingNodes(recordingNodeList);
					IxvaVikApplication.getModel().setOrderedDisplayComponentList(testListOfTestsOrderedDisplayComponentList);
					IxvaVikApplication.getModel().setDefaultTestConfigurationList(defaultTestConfigurationList);
					IxvaVikApplication.getModel().setTestConfigurationList(testConfigurationNodeList);
					IxvaVikApplication.getModel().setDefaultTestConfigurationList(defaultTestConfigurationNodeList);
					
					// The sitting's start menu is kept while it names a loaded node. Otherwise the
					// computed start menu replaces it, which is null when no parentless menu was
					// visible.
					if (IxvaVikApplication.getModel().getSelectedSitting().getStartMenuID()==null || !allNodes.containsKey(IxvaVikApplication.getModel().getSelectedSitting().getStartMenuID())) {
						IxvaVikApplication.getModel().getSelectedSitting().setStartMenuID(startMenuERPID);
					}

					// Mark the data as loaded into RAM.
					IxvaVikApplication.getModel().setFullyLoaded(true);
							
				} catch (Exception e) {
					// Any exception, not only a database one, is reported as a network error, and
					// the model is not marked fully loaded.
					e.printStackTrace();
					mError = Errors.ERROR_NETWORK_ERROR;
				}
				
				// Progress reaches 100 on failure as well, so progress alone does not signal
				// success.
				updateProgress(100);
				
				return null;
			}

			// Runs on the main thread. It stores the error code (-1 on success), then broadcasts
			// and notifies for both outcomes.
			@Override
			protected void onPostExecute(Void unused) {
				// If we had any error whilst we've been loading all the data let's tell the requester about it.
				IxvaVikApplication.getModel().setError(mError);
				
				// Send an intent update about the download being finished/loaded... In order to update the UI
				Intent intent = new Intent();
				intent.setAction(SyncerService.REPLICATION_COMPLETE);
				sendBroadcast(intent);

				showNotification(mError);
			}
			
			// Applies any overwrite first, changing the node's own status, then tests it. An
			// overwrite applies only when the modification action is "overwrite" and the node's ID
			// has an overwrite document. A node is visible only when its status list is non-empty
			// and starts with "visible"; for example, ["hidden", "visible"] counts as hidden.
			private boolean isVisible(PortalItemBaseNode node, PortalItemStructuralModificationNode exclusions) {
				// Check for modifications
				if ( exclusions != null ) {
					HashMap<String, OverwriteDocument> overwriteDocuments = exclusions.getOverwrite_documents();
					if ( overwriteDocuments.containsKey(node.getId()) ) {
						if (exclusions.getModification_action().equals("overwrite") ) {
							// The list from Arrays.asList is fixed-size, so later code cannot add
							// entries to this status.
							node.setStatus(Arrays.asList(overwriteDocuments.get(node.getId()).getStatus()));
						}
					}
				}

				if (node.getStatus() !=null 
						&& node.getStatus().size() > 0 
						&& node.getStatus().get(0).equals(STATUS_VISIBLE)) {
					return true;
				} else {
					return false;
				}
			}
		};
		// The serial executor makes a new load wait for any earlier one instead of running
		// alongside it.
		if (Build.VERSION.SDK_INT >= 11) {
			createIndexes.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);	
		}else{
			createIndexes.execute();
		}
	}

	/**
	 * Posts the load result as a notification with ID 0, so each new result replaces the previous
	 * one.
	 */
	private void showNotification(int error) {
		// Show notification
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Setup the builder
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel again with the same ID does not add a second channel, so this can
			// run on every call.
			mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		mBuilder.setContentTitle(getString(R.string.app_name));
		// Set notification parameters differently depending on what kind of message we got this time
		if (error == Errors.ERROR_NETWORK_ERROR) {
			mBuilder.setContentText(getString(R.string.network_error));
			mBuilder.setSmallIcon(R.drawable.ic_notification_ixvavik_error);
			// Blink red
			mBuilder.setLights(0xffff0000, 1500, 500);
		} else {
			// Any code other than the network error, including -1 for success, gets the data
			// loaded text and icon.
			mBuilder.setContentText(getString(R.string.data_loaded));
			mBuilder.setSmallIcon(R.drawable.ic_notification_ixvavik);
			mBuilder.setLights(0xffdcdbdb, 1500, 500);
		}

		// Append extras to our intent so we know where we come from... Used privately
		// inside the app.
		Intent resultIntent = new Intent(this, PortalSelectionActivity.class);
		// The extra is the string "true", so readers must compare it as a string and not read a
		// boolean.
		resultIntent.putExtra(SyncerService.FROM_NOTIFICATION, "true");

		// A pending intent for the action of issuing the notification
		// to launch the resulting intent.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						this,
						0,
						resultIntent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
						);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, and
		// FLAG_IMMUTABLE states the mutability that newer Android versions require.
		mBuilder.setContentIntent(resultPendingIntent);
		// Issue the notification
		mNotificationManager.notify(0, mBuilder.build());

	}

	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients start this service with an intent; binding returns no interface.
		return null;
	}

	/**
	 * Called both from the caller's thread and from the loading task's background thread.
	 */
	private void updateProgress(int progress) {
		IxvaVikApplication.getModel().setLoadingProgress(progress);
	}
}
