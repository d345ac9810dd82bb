package com.ixvavik.mobile.android.mobileportal;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.model.Model;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.io.IOException;
import java.util.List;

import dagger.ObjectGraph;

/**
 * The application: holds the app-wide {@link Model}, the one Couchbase Lite {@link Manager}
 * through which every local database is opened, and the root Dagger graph.
 */
public class IxvaVikApplication extends Application {

    /**
     * Name of the local database holding the user's sittings and the misc record.
     */
    private static final String DB_SITTING = "sitting";

    /**
     * Name of the local database holding the download records.
     */
    private static final String DB_DOWNLOAD = "download";

    /**
     * Smallest screen width in dp from which the device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private static IxvaVikApplication mInstance;

    private static Model mModel;

    private static List<Sitting> mSittings;

    private Manager mManager;

    private boolean mSittingViewsCreated;

    private boolean mDownloadViewCreated;

    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double screenArea = (metrics.widthPixels / (double) metrics.xdpi) * (metrics.heightPixels / (double) metrics.ydpi);
        mModel = new Model(this, screenArea);

        Configuration configuration = getResources().getConfiguration();
        Config.setIsTablet(configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP);

        mObjectGraph = ObjectGraph.create(new ApplicationModule(this));
        mObjectGraph.inject(this);
    }

    /**
     * Creates a graph scoped to a screen: the application graph plus the given modules.
     *
     * @param modules the screen's Dagger modules
     * @return the scoped graph
     */
    public ObjectGraph plus(Object... modules) {
        return mObjectGraph.plus(modules);
    }

    /**
     * @return the app-wide model, created in {@link #onCreate()}
     */
    public static Model getModel() {
        return mModel;
    }

    /**
     * @return the application context, for helpers of this package that are called without one
     */
    static Context getAppContext() {
        return mInstance;
    }

    /**
     * Stores the sittings last shown on the course selection screen.
     *
     * @param sittings the sittings
     */
    public static void setSittings(List<Sitting> sittings) {
        mSittings = sittings;
    }

    /**
     * Opens (creating it if needed) the local database of the given name. The "sitting" and
     * "download" databases get their views registered the first time they are opened.
     *
     * @param name the database name
     * @return the database
     * @throws CouchbaseLiteException if the name is invalid or the database cannot be opened
     */
    public static Database getDatabase(String name) throws CouchbaseLiteException {
        return mInstance.openDatabase(name);
    }

    /**
     * Registers the map functions of every view queried on a course content database. Couchbase
     * Lite keeps no map functions between runs, so this is done on every run.
     *
     * @param dbName the content database name
     * @throws CouchbaseLiteException if the database cannot be opened
     */
    public static void createStructuralViews(String dbName) throws CouchbaseLiteException {
        Database database = getDatabase(dbName);

        DBUtils.createProgressView(database);
        DBUtils.createPiechartView(database);
        DBUtils.createScorecardView(database);
        DBUtils.createTestConfigView(database);
        DBUtils.createBookmarksView(database);
        DBUtils.createHelpdeskView(database);
        DBUtils.createPDFChildView(database);
        DBUtils.createDefaultTestConfigChildView(database);
        DBUtils.createDefaultTestConfigView(database);
        DBUtils.createTestConfigChildView(database);
        DBUtils.createTextView(database);
        DBUtils.createODCListView(database);
        DBUtils.createODCTestView(database);
        DBUtils.createPDFView(database);
        DBUtils.createRecordingView(database);
        DBUtils.createHTMLView(database);
        DBUtils.createMenuView(database);
        DBUtils.createNodeView(database);
        DBUtils.createMenuNodeChildView(database);
        DBUtils.createQuestionChildView(database);
        DBUtils.createQuestionView(database);
        DBUtils.createOdcChildView(database);
        DBUtils.createResourceChildView(database);
    }

    /**
     * Registers the map functions of every view queried on a user database, on every run.
     *
     * @param userDbName the user database name
     * @throws CouchbaseLiteException if the database cannot be opened
     */
    public static void createUserViews(String userDbName) throws CouchbaseLiteException {
        Database database = getDatabase(userDbName);

        DBUtils.createTimestampView(database);
        DBUtils.createNotificationView(database);
        DBUtils.createUserBookmarkView(database);
        DBUtils.createUserQuizView(database);
        DBUtils.createUserProgressView(database);
        DBUtils.createModificationView(database);
        DBUtils.createUserHelpdeskView(database);
    }

    private synchronized Database openDatabase(String name) throws CouchbaseLiteException {
        if (mManager == null) {
            try {
                mManager = new Manager(new AndroidContext(this), Manager.DEFAULT_OPTIONS);
            } catch (IOException e) {
                DebugHandler.error(this, "Cannot create the database manager", e);
                throw new CouchbaseLiteException(e.getMessage(), e, 500);
            }
        }

        Database database = mManager.getDatabase(name);

        if (DB_SITTING.equals(name) && !mSittingViewsCreated) {
            DBUtils.createSittingView(database);
            DBUtils.createMiscView(database);
            mSittingViewsCreated = true;
        } else if (DB_DOWNLOAD.equals(name) && !mDownloadViewCreated) {
            DBUtils.createDownloadView(database);
            mDownloadViewCreated = true;
        }

        return database;
    }
}
