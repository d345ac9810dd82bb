/*
 * Holds the app's in-memory session state (credentials, the selected sitting, menu and node lists,
 * quiz, timestamp, helpdesk, bookmark and download data) and the listeners that screens register
 * to hear about changes. Most members are plain accessors. The real work is in the notify and
 * query methods, which read or write Couchbase Lite documents in the selected sitting's user
 * database, update the matching in-memory map and call the registered listener. Writes go through
 * the inner DbWrite task and user-data queries through an anonymous AsyncTask; both finish in
 * onPostExecute on the main thread. The timestamp lookups, by contrast, query the database on the
 * caller's thread. Each database-backed method finds its database through the selected sitting, so
 * a sitting must be selected before any of them runs.
 */
package com.ixvavik.mobile.android.mobileportal.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsActivity;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.databases.CouchDBSyncer;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.DataLoadingProgressListener;
import com.ixvavik.mobile.android.mobileportal.databases.DbWriteListener;
import com.ixvavik.mobile.android.mobileportal.databases.HelpdeskDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.MenuNodeChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.ProgressDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.QuizDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.TimestampDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.Tree;
import com.ixvavik.mobile.android.mobileportal.databases.UserDataQueryResultListener;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.CouchUserDocument;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.Progress;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.QuizSetupData;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Scorecard;
import com.ixvavik.mobile.android.mobileportal.objects.ScorecardTree;
import com.ixvavik.mobile.android.mobileportal.objects.SearchDataHolder;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;


/**
 * Several methods below reach the selected sitting and the helpdesk list through
 * IxvaVikApplication.getModel() rather than through this object, so they act on whichever instance
 * the application returns.
 */
public class Model {

    /**
     * Read only by getDownloadManager, which hands it to the download manager it creates.
     */
    private Context mContext;
    private double mScreenArea;
    private CouchDBSyncer syncer;
    private String username;
    private String password;
    private ArrayList<PortalItemBaseNode> mPrimaryMenuStructure; //the menu structure of the app
   private  ArrayList<PortalItemBaseNode> mOverflowMenuItems;//overflow menu items
    /**
     * Index into mPrimaryMenuStructure used by getCurrentSectionPortalItem; it starts at 0 and is
     * put back to 0 each time a new primary menu structure is set.
     */
    private int mCurrentSection = 0;
    private ConcurrentHashMap<String,PortalItemBaseNode> mDataMap;
    private ArrayList<Sitting> mSittings;
    private boolean isWifiOnlyPDFs;
    private boolean isWifiOnlyVideos;
    private Quiz mCurrentQuiz;
    private MenuSelectionChangedInterface mMenuSelectionChanged;
    private PortalItemBaseNode mCurrentNode,mCurrentParentNode;//the node in the view area
    private List<PortalItemBaseNode> mMenuNodeResults = null;
    private List<PortalItemBaseNode> mStructuralNodeResults = null;
    private int mSelectedSittingIndex;
    private Sitting mSelectedSitting;
    /**
     * Keyed by node id, as getQuestionsForNode looks it up; null until setQuestions is called.
     */
    private ConcurrentHashMap<String,ArrayList<String>> mQuestions;
    private ArrayList<SearchDataHolder> mSearchData;
    private ProgressDataChangedListener mProgressDataChangedListener;
    private Tree mTree; //a hierarchical structure of the app
    private Bitmap mBitmapForZooming; //the bitmap used for zooming
    /**
     * Stays -1 until setError stores a code, so callers can tell "no code recorded yet" from a
     * real response code.
     */
    private int mError = -1; //response error code
    private boolean mWiFiOnly;
    private Map<String,String> mBackpressDestination; //in some screens, on backpress the destination is non trivial, they need to set this variable before transition
    /**
     * Keyed by each timestamp's parent ID; both the remote and the local notify paths put entries
     * under getParent_ID(), so one record is kept per resource or node.
     */
    private ConcurrentHashMap<String,PortalItemResourceTimestamp> mUserTimestampData;
    private TimestampDataChangedListener mTimestampDataChangedListener;
    private UserDataQueryResultListener mUserDataQueryResultListener;
    private HelpdeskDataChangedListener mHelpdeskDataChangedListener;
    private BookmarkDetailsActivity.BookmarksChangedListener mBookmarksChangedListener;
    private MenuNodeChangedListener mMenuNodeChangedListener;
    /**
     * DbWrite.onPostExecute puts every successfully written quiz document here under its id, so
     * this map must be set through setQuizData before a quiz write completes.
     */
    private ConcurrentHashMap<String,PortalItemQuizData> mQuizData;
    /**
     * May stay null; getQuestionFromID checks for that and returns null instead of looking up.
     */
    private ConcurrentHashMap<String,Object> mQuestionIdToQuestionDataMap;
    private QuizDataChangedListener mQuizDataChangedListener;
    private boolean mFullyLoaded;
    private boolean mQuizInProgress;
    private DataLoadingProgressListener mDataLoadingProgressListener;
    private String mDatabaseURL;
    private String mSchema;
    private String mPersonID;
    private List<String> arHelpFromOptions;
    private List<HelpdeskTickets> helpdeskTickets;
    private List<BookmarkedItem> bookmarkedItems;
    private String currSelectedBookmarkedQuestion;

    private List<NotificationItems> notifications;
    private Date dateLoggedIn;
    private Map<String,Progress> progressMap;
    private Scorecard mCurrentScorecard;

    private List<PortalItemBaseNode> menuNodes;
    private List<PortalItemBaseNode> structuralNodes;
    private List<PortalItemResourceNode> classNotesNodes;
    private List<PortalItemResourceNode> recordingNodes;
    private FragmentMasterList mFragmentMasterList;
    private FragmentMasterListResources mDetailFragment;
    private CourseContentActivity mCurrCourseContentActivity;
    private List<PortalItemOrderedDisplayComponent> mOrderedDisplayComponentList;
    private List<PortalItemResourceNode> mTestConfigurationList;
    private List<PortalItemDefaultTestConfiguration> mDefaultTestConfigurationList;
    private QuizSetupData mQuizSetupData;
    private ScorecardTree mScorecardTree;
    /**
     * Replaced as a whole by queryUserData("test") on success; no setter exists, so that query is
     * the only way it gets filled.
     */
    private ConcurrentHashMap<String,PortalItemQuizData> mScorecardQuizData; //the tests the scorecards are drawn from
    private Map<String,FragmentTestDashboard.TestData> mTestDataMap;
    private String mEktorpUrl;
    private List<ResourceDownload> mDownloadList;
    private HashMap<String,ResourceDownload> mDownloadMap;
    private Misc mMisc; //stores miscellaneous data
    private double mEncryptionProgress;
    private String mEncryptingFileTitle;
    private boolean mIsEncrypting;
    private Map<String,ResourceCounter> mResourceCountMap;
    /**
     * Created once in the constructor and never replaced, since there is no setter; every caller
     * of getDownloadSyncQueue shares the same queue instance.
     */
    private ConcurrentLinkedQueue<CouchDBSyncer> mDownloadSyncQueue;
    private boolean mReturnToLogin;
    private boolean mClearCredentials;
    private List<ResourceDownload> mActiveDownloads;
    private ResourceDownloadManager mDownloadManager;
    private String mAuthId;

    /**
     * Only the timestamp map, the resource count map and the sync queue are created here. Every
     * other collection and reference stays null until its setter runs, so getters such as
     * getQuizData or getHelpdeskTickets can return null early in the session.
     */
    public Model(Context pContext, double pScreenArea)
    {
        mContext = pContext;
        mScreenArea = pScreenArea;

        mUserTimestampData = new ConcurrentHashMap<>();
        mResourceCountMap = new HashMap<>();
        mDownloadSyncQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Creates the download manager on the first call, using the context given to the constructor,
     * and returns that same instance on every later call.
     */
    public ResourceDownloadManager getDownloadManager()
    {
        if(mDownloadManager == null)
        {

            mDownloadManager = new ResourceDownloadManager(mContext);
        }

        return mDownloadManager;
    }

    public double getScreenArea() {
        return mScreenArea;
    }

    public void setPassword(String pPassword)
    {
        password = pPassword;
    }

    public String getPassword()
    {
        return password;
    }

    public void setUsername(String pUsername)
    {
        username = pUsername;
    }

    public String getUsername()
    {
        return username;
    }

    public CouchDBSyncer getSyncer() {
        return syncer;
    }

    public void setSyncer(CouchDBSyncer pSyncer)
    {
        syncer  = pSyncer;
    }

    public void setDataMap(ConcurrentHashMap<String, PortalItemBaseNode> pDataMap) {
        mDataMap = pDataMap;
    }

    public ConcurrentHashMap<String, PortalItemBaseNode> getDataMap() {
        return mDataMap;
    }


    public ArrayList<PortalItemBaseNode> getPrimaryMenuStructure() {
        return mPrimaryMenuStructure;
    }

    /**
     * Resets the section index to 0 so that getCurrentSectionPortalItem points at the first entry
     * of the new list rather than at an index left over from the old one.
     */
    public void setPrimaryMenuStructure(ArrayList<PortalItemBaseNode> pPrimaryMenuStructure) {
        mPrimaryMenuStructure = pPrimaryMenuStructure;
        mCurrentSection = 0;
    }

    public int getCurrentSection() {
        return mCurrentSection;
    }



    /**
     * Writes one CouchUserDocument in the background. When mCreate is true it calls create with
     * the database; otherwise it calls update on the document itself. A failed write is logged and
     * passes null on to onPostExecute, which then does nothing. Any reaction to the write, such as
     * caching or a callback, happens only for quiz data.
     */
    public class DbWrite extends AsyncTask<CouchUserDocument,Void,CouchUserDocument>
    {
        private Database mDatabase;
        private boolean mCreate; //true if we're creating a new doc
        private DbWriteListener mListener;
        private String mObjectType;


        public DbWrite(Database pDatabase, boolean pCreate,DbWriteListener pListener)
        {
            mDatabase = pDatabase;
            mCreate = pCreate;
            mListener = pListener;
        }

        @Override
        protected CouchUserDocument doInBackground(CouchUserDocument... objects) {
            // Only the first argument is written; any further arguments are ignored, and calling
            // execute with no arguments would throw ArrayIndexOutOfBoundsException here.
            CouchUserDocument couchUserDocument = objects[0];
            try {
                if(mCreate) {
                    couchUserDocument.create(mDatabase);
                } else {
                    // update() takes no database, so an existing document is written back wherever
                    // it was loaded from; mDatabase is used only on the create path.
                    couchUserDocument.update();
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
                // Null is the failure signal for onPostExecute; the exception itself is only
                // printed.
                return null;
            }
            return couchUserDocument;
        }

        @Override
        protected void onPostExecute(CouchUserDocument pCouchUserDocument) {

            // instanceof is false for null, so a failed write falls through silently. Successful
            // writes of other document types, such as helpdesk tickets, bookmarks or timestamps,
            // also end here without a cache update or callback.
            if(pCouchUserDocument instanceof PortalItemQuizData) {
                PortalItemQuizData quizData = (PortalItemQuizData) pCouchUserDocument;

                // Keyed by the document id, so a later write of the same quiz replaces the earlier
                // entry; the listener is called only after the map is updated.
                mQuizData.put(quizData.getId(), quizData);
                if (mListener != null) {
                    mListener.docWritten(quizData);
                }
            }

        }


    }

    public ArrayList<Sitting> getSittings() {
        return mSittings;
    }

    public void setSittings(ArrayList<Sitting> pSittingList) {
        mSittings = pSittingList;
    }

    /**
     * Only the syncer is dropped; credentials, the selected sitting and all cached data are kept.
     */
    public void reset() {

        syncer = null;
    }

    public void setWifiOnlyVideos(boolean pWifiOnly)
    {
        isWifiOnlyVideos = pWifiOnly;
    }

    public boolean isWifiOnlyVideos()
    {
        return isWifiOnlyVideos;
    }


    public void setWifiOnlyPDFs(boolean pWifiOnly)
    {
        isWifiOnlyPDFs= pWifiOnly;
    }

    public boolean isWifiOnlyPDFs()
    {
        return isWifiOnlyPDFs;
    }





    public Quiz getCurrentQuiz() {
        return mCurrentQuiz;
    }

    public void setCurrentQuiz(Quiz pQuiz) {
        mCurrentQuiz = pQuiz;
    }


    public interface MenuSelectionChangedInterface
    {
        void onSelectionChanged(boolean pRefreshFragments);
    }


    public void setMenuSelectionChanged(MenuSelectionChangedInterface pMenuSelectionChanged)
    {
        mMenuSelectionChanged = pMenuSelectionChanged;
    }

    /**
     * Throws if the primary menu structure has not been set, or is empty, because get(0) on an
     * empty ArrayList throws IndexOutOfBoundsException.
     */
    public PortalItemBaseNode getCurrentSectionPortalItem() {

        return mPrimaryMenuStructure.get(mCurrentSection);
    }

    public PortalItemBaseNode getCurrentNode() {
        return mCurrentNode;
    }

    public void setCurrentNode(PortalItemBaseNode pCurrentNode) {
        mCurrentNode = pCurrentNode;
    }

    public PortalItemBaseNode getCurrentParentNode() {
        return mCurrentParentNode;
    }

    public void setCurrentParentNode(PortalItemBaseNode pCurrentParentNode) {
        mCurrentParentNode = pCurrentParentNode;
    }

    public List<PortalItemBaseNode> getMenuNodeResults() {
        return mMenuNodeResults;
    }

    public void setMenuNodeResults(List<PortalItemBaseNode> pNodes) {
        mMenuNodeResults = pNodes;
    }

    public List<PortalItemBaseNode> getStructuralNodeResults() {
        return mStructuralNodeResults;
    }

    public void setStructuralNodeResults(List<PortalItemBaseNode> pNodeResults) {
        mStructuralNodeResults = pNodeResults;
    }

    public void setSelectedSittingIndex(int pSelectedSittingIndex) {
        mSelectedSittingIndex = pSelectedSittingIndex;
    }

    public void setSelectedSitting(Sitting pSelectedSitting) {
        mSelectedSitting = pSelectedSitting;
    }

    public int getSelectedSittingIndex() {
        return mSelectedSittingIndex;
    }

    public Sitting getSelectedSitting() {
        return mSelectedSitting;
    }

    public void setQuestions(ConcurrentHashMap<String, ArrayList<String>> pQuestions) {
        mQuestions = pQuestions;
    }

    /**
     * Returns null for a node id with no entry. A null id makes ConcurrentHashMap.get throw
     * NullPointerException, and so does calling this before setQuestions.
     */
    public ArrayList<String> getQuestionsForNode(String pNodeId) {
        return mQuestions.get(pNodeId);
    }

    /**
     * The value comes back as a plain Object, so the caller must know the stored type and cast it.
     */
    public Object getQuestionFromID(String pQuestionId) {
        if (mQuestionIdToQuestionDataMap == null) {
            return null;
        }
        return mQuestionIdToQuestionDataMap.get(pQuestionId);
    }

    public void setSearchData( ArrayList<SearchDataHolder> pSearchData) {
        mSearchData = pSearchData;
    }

    public ProgressDataChangedListener getProgressDataChangedListener() {
        return mProgressDataChangedListener;
    }

    public void setProgressDataChangedListener(ProgressDataChangedListener pProgressDataChangedListener) {
        mProgressDataChangedListener = pProgressDataChangedListener;
    }

    public ArrayList<SearchDataHolder> getSearchData() {
        return mSearchData;
    }

    public void setTree(Tree pTree) {
        mTree = pTree;
    }

    public Tree getTree() {
        return mTree;
    }

    public void setOverflowMenuItems(ArrayList<PortalItemBaseNode> pOverflowMenuItems)
    {
        mOverflowMenuItems = pOverflowMenuItems;
    }

    public ArrayList<PortalItemBaseNode> getOverflowMenuItems()
    {
        return mOverflowMenuItems;
    }

    public void setBitmapForZooming(Bitmap pBitmap)
    {
        mBitmapForZooming = pBitmap;
    }

    public Bitmap getBitmapForZooming()
    {
        return mBitmapForZooming;
    }


    public void setError(int pError)
    {
        mError = pError;
    }

    public int getError() {
        return mError;
    }

    public void setIsWiFiOnly(boolean pIsWiFiOnly) {
        mWiFiOnly = pIsWiFiOnly;
    }

    public boolean isWiFiOnly()
    {
        return mWiFiOnly;
    }

    public void setScreenArea(double pScreenArea) {
        mScreenArea = pScreenArea;
    }

    public Map<String,String> getBackpressDestination() {
        return mBackpressDestination;
    }

    public void setBackpressDestination(Map<String,String> pBackpressDestination) {
        mBackpressDestination = pBackpressDestination;
    }

    public PortalItemResourceTimestamp getTimestampItem(String pResourceId)
    {
        return mUserTimestampData.get(pResourceId);
    }

    public ConcurrentHashMap<String, PortalItemResourceTimestamp> getUserTimestampData() {
        return mUserTimestampData;
    }

    public void setTimestampData(ConcurrentHashMap<String,PortalItemResourceTimestamp> pTimestampData) {
        mUserTimestampData = pTimestampData;
    }

    public void setTimestampDataChangedListener(TimestampDataChangedListener pTimestampDataChangedListener) {
        mTimestampDataChangedListener = pTimestampDataChangedListener;
    }

    public TimestampDataChangedListener getTimestampDataChangedListener()
    {
        return mTimestampDataChangedListener;
    }

    public void setUserDataQueryResultListener(UserDataQueryResultListener pUserDataQueryResultListener)
    {
        mUserDataQueryResultListener = pUserDataQueryResultListener;
    }

    /**
     * Runs a user-data query on the selected sitting's user database in the background: "test" reads
     * the tests that the scorecards are drawn from, any other query the progress documents into the
     * progress map. The query name then goes to the UserDataQueryResultListener that was set when it was asked.
     */
    public void queryUserData(String pQueryName)
    {
        final UserDataQueryResultListener listener = mUserDataQueryResultListener;
        new AsyncTask<String,Void,String>()
        {
            // Exactly one of these two fields is filled per run, and onPostExecute uses whether
            // mQuizzes is non-null to tell which query ran.
            private ConcurrentHashMap<String,PortalItemQuizData> mQuizzes;
            private Map<String,Progress> mProgress;

            @Override
            protected String doInBackground(String... pNames) {
                try {
                    // Reads mSelectedSitting on the background thread, so a sitting must already
                    // be selected; the user data database name comes from that sitting.
                    Database database = IxvaVikApplication.getDatabase(mSelectedSitting.getUserData_database_name());
                    // The match is exact and case-sensitive, so for example "progress", or even
                    // "Test", takes the progress branch.
                    if(pNames[0].equals("test")) {
                        mQuizzes = DBUtils.buildQuizMap(DBUtils.getUserQuizEnumerator(database));
                    } else {
                        mProgress = DBUtils.buildProgressMap(DBUtils.getUserProgressEnumerator(database));
                    }
                    // Returning the name marks success; a database or I/O failure returns null
                    // instead.
                    return pNames[0];
                } catch (CouchbaseLiteException | IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String pName) {
                // On failure neither map is touched and the listener is never called, so a screen
                // waiting on this callback gets no signal that the query failed.
                if(pName == null) {
                    return;
                }
                if(mQuizzes != null) {
                    // The assignments run on the main thread in onPostExecute, so readers on that
                    // thread see either the old map or the complete new one, never one half built.
                    mScorecardQuizData = mQuizzes;
                } else {
                    setProgressMap(mProgress);
                }
                if(listener != null) {
                    listener.userDataQueryresults(pName);
                }
            }
        }.execute(pQueryName);
    }
    public void setHelpdeskDataChangedListener(HelpdeskDataChangedListener pHelpdeskDataChangedListener)
    {
        mHelpdeskDataChangedListener = pHelpdeskDataChangedListener;
    }

    public HelpdeskDataChangedListener getHelpdeskDataChangedListener() { return mHelpdeskDataChangedListener;}

    public BookmarkDetailsActivity.BookmarksChangedListener getBookmarksChangedListener()
    {
        return mBookmarksChangedListener;
    }
    public void setBookmarksChangedListener(BookmarkDetailsActivity.BookmarksChangedListener pBookmarksChangedListener) {mBookmarksChangedListener =pBookmarksChangedListener;}

    public MenuNodeChangedListener getMenuNodeChangedListener()
    {
        return mMenuNodeChangedListener;
    }
    public void setMenuNodeChangedListener(MenuNodeChangedListener pMenuNodeChangedListener) {mMenuNodeChangedListener = pMenuNodeChangedListener;}

    public void setQuizDataChangedListener(QuizDataChangedListener pQuizDataChangedListener) {
        mQuizDataChangedListener = pQuizDataChangedListener;
    }

    public void setFullyLoaded(boolean pFullyLoaded) {
        mFullyLoaded = pFullyLoaded;
    }

    public boolean isFullyLoaded() {
        return mFullyLoaded;
    }

    public void setQuizData(ConcurrentHashMap<String,PortalItemQuizData> pQuizData) {
        mQuizData = pQuizData;
    }

    public ConcurrentHashMap<String,PortalItemQuizData> getQuizData() {
        return mQuizData;
    }



    public void setQuestionsDataMap(ConcurrentHashMap<String,Object> pQuestionIdToQuestionDataMap) {
        mQuestionIdToQuestionDataMap = pQuestionIdToQuestionDataMap;
    }

    public void setPersonID(String pPersonID){
        mPersonID = pPersonID;}

    public String getPersonID(){
        return mPersonID;}

   public List<HelpdeskTickets> getHelpdeskTickets() {
        return helpdeskTickets;
    }

    public void setHelpdeskTickets(List<HelpdeskTickets> pHelpdeskTickets) {

        helpdeskTickets = pHelpdeskTickets;

    }


    public List<BookmarkedItem> getBookmarkedItems() {
        return bookmarkedItems;
    }

    public void setBookmarkedItems(List<BookmarkedItem> pBookmarkedItems) {
        bookmarkedItems = pBookmarkedItems;
    }

    public ConcurrentHashMap<String,Object> getQuestionIdToQuestionDataMap()
    {
        return mQuestionIdToQuestionDataMap;
    }

     public ConcurrentHashMap<String,ArrayList<String>> getQuestions()
    {
        return mQuestions;
    }

    /**
     * Writes the ticket to the user database; the document is created when pCreate is false
     * and updated when it is true.
     */
    public void notifyHelpdeskDataChangedLocally(HelpdeskTickets pHelpdeskTickets, boolean pCreate)
    {
        try {
            // No listener is passed, and DbWrite reports only quiz data, so no callback follows
            // this write; the in-memory helpdesk list is also left unchanged here.
            new DbWrite(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()), !pCreate ,null).execute(pHelpdeskTickets);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is negated before it reaches DbWrite, just as for helpdesk tickets. For example,
     * calling with pCreate true gives mCreate false, so the bookmark is updated, not created.
     * Neither the bookmark list nor the bookmarks listener is touched.
     */
    public void notifyBookmarkedItemsChangedLocally(BookmarkedItem pBookmarkedItem, boolean pCreate)
    {
        try {
            new DbWrite(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()), !pCreate ,null).execute(pBookmarkedItem);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }



    }

    /**
     * Takes a ticket that arrived from elsewhere and puts it at the front of the cached list, so
     * the newest ticket comes first. Nothing is added and no listener is called if the ticket or
     * the cached list is null. The list is changed in place and then stored back on the
     * application model.
     */
    public void notifyHelpdeskDataChangedRemotely(HelpdeskTickets pHelpdeskTickets)
    {
        //we need to notify the listeners
        List<HelpdeskTickets> hdTickets = IxvaVikApplication.getModel().getHelpdeskTickets();
        if(pHelpdeskTickets !=null && hdTickets !=null)
        {
            hdTickets.add(0,pHelpdeskTickets);
            IxvaVikApplication.getModel().setHelpdeskTickets(hdTickets);

            if(mHelpdeskDataChangedListener !=null)
            {
                mHelpdeskDataChangedListener.helpdeskDataChangedRemotely(pHelpdeskTickets);
            }
        }


    }

    /**
     * Updates memory only; nothing is written to the database. The entry replaces any earlier one
     * with the same parent ID. The local-change callback is reused for remote changes, and a null
     * argument would throw when getParent_ID is called.
     */
    public void notifyTimestampDataChangedRemotely(PortalItemResourceTimestamp pTimestampData)
    {
        mUserTimestampData.put(pTimestampData.getParent_ID(),pTimestampData);

        if(mTimestampDataChangedListener !=null) //the listener may not be set
        {
            mTimestampDataChangedListener.timestampDataChangedLocally();
        }


    }


    /**
     * Records a last-access time for a node. It looks up any existing timestamp document for the
     * node's id through the user database's "resource_timestamps" view, or starts a new one. It
     * then stamps the record with the current time, the component type and the node's erp id,
     * caches it by parent ID and writes it in the background. The view query runs on the caller's
     * thread.
     */
    public void notifyTimeStampDataChangedLocally(PortalItemBaseNode pNode, String pComponentType) {

        //first try to load existing timestamp data from the user database
        PortalItemResourceTimestamp existingTS = null;
        boolean existing = false;
        try {
            Database db = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());

            View tsView = db.getView("resource_timestamps");
            // If the view reports no rows, it is defined through DBUtils and fetched again before
            // a query is built from it.
            if(tsView.getTotalRows() <= 0)
            {
                DBUtils.createTimestampView(db);
                tsView = db.getView("resource_timestamps");
            }
            Query q = tsView.createQuery();

            // Scans the query result for a timestamp whose parent is this node's id; null means no
            // earlier record exists.
            existingTS = DBUtils.getTimestamp(q.run(),pNode.getId()); //get doc object

        } catch (CouchbaseLiteException e) {
            // On failure existingTS stays null, so the method goes on and creates and writes a
            // fresh record instead of stopping.
            e.printStackTrace();
        }

        if(existingTS == null) //doesnt exist, so create new one
        {
            existingTS = new PortalItemResourceTimestamp();
            existingTS.setParent_ID(pNode.getId());
        }
        else
        {
            existing = true;
        }

        // The listener is told before the record's fields are filled and before it is put in the
        // map. Anything it reads from the map in the same call is therefore the previous entry, or
        // nothing.
        if(mTimestampDataChangedListener != null)
        {
            mTimestampDataChangedListener.timestampDataChangedLocally();
        }
        existingTS.setType("last_access");
        existingTS.setLast_access_date(Utils.getNowAsString());
        existingTS.setParent_type(pComponentType);
        existingTS.setParent_erp_ID(pNode.getErpID());


        mUserTimestampData.put(existingTS.getParent_ID(),existingTS);

        try {
            // The create flag is !existing: no record was found, so existing is false and the
            // document is created; a record was loaded, so existing is true and it is updated.
            new DbWrite(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()), !existing,null).execute(existingTS);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Like the node overload, but it starts from a resource id and also stores a playback time.
     * The node is rebuilt from the sitting's content database to get its id and erp id. Unlike the
     * other overload, a database failure returns at once, so nothing is cached, written or
     * signalled.
     */
    public void notifyTimeStampDataChangedLocally(String pResourceId, String pComponentType, double pPlaybackTime) {

        //first try to load existing timestamp data from the user database
        PortalItemResourceTimestamp existingTS = null;
        boolean existing = false;
        Document doc = null;
        PortalItemBaseNode node = null;
        try {
            Database db = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
            // Two databases are involved: the resource document is read from the sitting's content
            // database, while timestamps live in the user data database.
            Database sittingDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
            doc = sittingDB.getDocument(pResourceId);
           node = new PortalItemBaseNode(doc);

            View tsView = db.getView("resource_timestamps");
            if(tsView.getTotalRows() <= 0)
            {
                DBUtils.createTimestampView(db);
                tsView = db.getView("resource_timestamps");
            }
            Query q = tsView.createQuery();

            existingTS = DBUtils.getTimestamp(q.run(),pResourceId); //get doc object

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }

        if(existingTS == null) //doesnt exist, so create new one
        {
            existingTS = new PortalItemResourceTimestamp();
            // The parent ID comes from the node built from the document, not from pResourceId, so
            // the cache key matches whatever id that node reports.
            existingTS.setParent_ID(node.getId());
        }
        else
        {
            existing = true;
        }

        if(mTimestampDataChangedListener != null)
        {
            mTimestampDataChangedListener.timestampDataChangedLocally();
        }
        existingTS.setType("last_access");
        existingTS.setLast_access_date(Utils.getNowAsString());
        existingTS.setParent_type(pComponentType);
         // The erp id is copied only when present, so a loaded record keeps its stored erp id when
         // the node has none.
         if(node.getErpID() != null)
         {
             existingTS.setParent_erp_ID(node.getErpID());
         }


        // The playback time is stored exactly as passed, with no rounding or conversion, and
        // overwrites any value from an earlier call.
        existingTS.setVideo_playback_time(pPlaybackTime);

       mUserTimestampData.put(existingTS.getParent_ID(),existingTS);

        try {
            new DbWrite(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()), !existing,null).execute(existingTS);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the helpdesk and bookmark methods, pCreate goes to DbWrite unchanged: true creates
     * the document, false updates it. After a successful write the quiz is cached in the quiz data
     * map and pDbWriteListener receives it. After a failed write the listener is not called.
     */
    public void notifyQuizDataChangedLocally(PortalItemQuizData pData, boolean pCreate, DbWriteListener pDbWriteListener)
    {
        try {
                    new DbWrite(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()), pCreate, pDbWriteListener).execute(pData);
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
    }



    public void setQuizInProgress(boolean pQuizInProgress) {
        mQuizInProgress = pQuizInProgress;
    }

    public boolean isQuizInProgress() {
        return mQuizInProgress;
    }

    /**
     * The value is forwarded only when a loading listener is registered; otherwise it is dropped,
     * not queued.
     */
    public void setLoadingProgress(int pProgress) {
        if(mDataLoadingProgressListener != null) {
            mDataLoadingProgressListener.progressChanged(pProgress);
        }
    }

    public void setDataLoadingProgressListener(DataLoadingProgressListener pDataLoadingProgressListener) {
        mDataLoadingProgressListener = pDataLoadingProgressListener;
    }

    public void setDatabaseURL(String pDatabaseURL) {
        mDatabaseURL = pDatabaseURL;
    }

    public String getDatabaseURL() {
        return mDatabaseURL;
    }

    public void setSchema(String pSchema) {
        mSchema = pSchema;
    }

    public String getSchema() {
        return mSchema;
    }

    public List<String> getHelp_from_options(){ return  arHelpFromOptions;}

    public void setHelp_from_options(List<String> pHelpFromOptions) {arHelpFromOptions = pHelpFromOptions; }

    public String getCurrSelectedBookmarkedQuestion() {
        return currSelectedBookmarkedQuestion;
    }

    public void setCurrSelectedBookmarkedQuestion(String currBookmarkedQuestion) {
        currSelectedBookmarkedQuestion = currBookmarkedQuestion;
    }

    public List<NotificationItems> getNotifications(){ return  notifications;}

    public void setNotifications(List<NotificationItems> pNotifications) {notifications = pNotifications; }

    public Date getDateLoggedIn() {
        return dateLoggedIn;
    }

    public void setDateLoggedIn(Date dateLoggedIn) {
        this.dateLoggedIn = dateLoggedIn;
    }

    public Map<String,Progress> getProgressMap() {
        return progressMap;
    }

    public void setProgressMap(Map<String,Progress> progressMap) {
        this.progressMap = progressMap;
    }

    public Scorecard getCurrentScorecard() {
        return mCurrentScorecard;
    }

    public void setCurrentScorecard(Scorecard mCurrentScorecard) {
        this.mCurrentScorecard = mCurrentScorecard;
    }

    public List<PortalItemBaseNode> getMenuNodes() {
        return menuNodes;
    }

    public void setMenuNodes(List<PortalItemBaseNode> menuNodes) {
        this.menuNodes = menuNodes;
    }

    public List<PortalItemBaseNode> getStructuralNodes() {
        return structuralNodes;
    }

    public void setStructuralNodes(List<PortalItemBaseNode> structuralNodes) {
        this.structuralNodes = structuralNodes;
    }

    public List<PortalItemResourceNode> getClassNotesNodes() {
        return classNotesNodes;
    }

    public void setClassNotesNodes(List<PortalItemResourceNode> classNotesNodes) {
        this.classNotesNodes = classNotesNodes;
    }

    public List<PortalItemResourceNode> getRecordingNodes() {
        return recordingNodes;
    }

    public void setRecordingNodes(List<PortalItemResourceNode> recordingNodes) {
        this.recordingNodes = recordingNodes;
    }

    public FragmentMasterList getmFragmentMasterList() {
        return mFragmentMasterList;
    }

    public void setmFragmentMasterList(FragmentMasterList mFragmentMasterList) {
        this.mFragmentMasterList = mFragmentMasterList;
    }

    public FragmentMasterListResources getmDetailFragment() {
        return mDetailFragment;
    }

    public void setmDetailFragment(FragmentMasterListResources mDetailFragment) {
        this.mDetailFragment = mDetailFragment;
    }

    public CourseContentActivity getmCurrCourseContentActivity() {
        return mCurrCourseContentActivity;
    }

    public void setmCurrCourseContentActivity(CourseContentActivity mCurrCourseContentActivity) {
        this.mCurrCourseContentActivity = mCurrCourseContentActivity;
    }

    public List<PortalItemOrderedDisplayComponent> getOrderedDisplayComponentList() {
        return mOrderedDisplayComponentList;
    }

    public void setOrderedDisplayComponentList(List<PortalItemOrderedDisplayComponent> pOrderedComponentList) {
        mOrderedDisplayComponentList = pOrderedComponentList;
    }

    public List<PortalItemResourceNode> getTestConfigurationList() {
        return mTestConfigurationList;
    }

    public void setTestConfigurationList(List<PortalItemResourceNode> pTestConfigurationList) {
        mTestConfigurationList = pTestConfigurationList;
    }

    public List<PortalItemDefaultTestConfiguration> getDefaultTestConfigurationList() {
        return mDefaultTestConfigurationList;
    }

    public void setDefaultTestConfigurationList(List<PortalItemDefaultTestConfiguration> pDefaultTestConfigurationList) {
        mDefaultTestConfigurationList = pDefaultTestConfigurationList;
    }

    public QuizSetupData getQuizSetupData() {
        return mQuizSetupData;
    }

    public void setQuizSetupData(QuizSetupData mQuizSetupData) {
        this.mQuizSetupData = mQuizSetupData;
    }

    public ScorecardTree getScorecardTree() {
        return mScorecardTree;
    }

    public void setScorecardTree(ScorecardTree mScorecardTree) {
        this.mScorecardTree = mScorecardTree;
    }

    public ConcurrentHashMap<String,PortalItemQuizData> getScorecardQuizData() {
        return mScorecardQuizData;
    }

    public Map<String,FragmentTestDashboard.TestData> getTestDataMap() {
        return mTestDataMap;
    }

    public void setTestDataMap(Map<String,FragmentTestDashboard.TestData> mTestDataMap) {
        this.mTestDataMap = mTestDataMap;
    }

    public String getEktorpUrl() {
        return mEktorpUrl;
    }

    public void setEktorpUrl(String pEktorpUrl) {
        mEktorpUrl = pEktorpUrl;
    }

    public List<ResourceDownload> getDownloadList() {
        return mDownloadList;
    }

    public void setDownloadList(List<ResourceDownload> mDownloadList) {
        this.mDownloadList = mDownloadList;
    }

    public HashMap<String,ResourceDownload> getDownloadMap() {
        return mDownloadMap;
    }

    public void setDownloadMap(HashMap<String,ResourceDownload> pDownloadMap) {
        mDownloadMap = pDownloadMap;
    }

    public Misc getMisc() {
        return mMisc;
    }

    /**
     * Builds a Misc from the name and value and creates it in the database named "sitting". mMisc
     * is assigned even when create fails, so the in-memory value can then differ from what is
     * stored.
     */
    public void setMisc(String pName, String pValue) {
        Misc misc = new Misc(pName,pValue);
        try {
            misc.create(IxvaVikApplication.getDatabase("sitting"));
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        mMisc = misc;
    }

    /**
     * Same as the two-argument form but builds the Misc from the name alone; it is stored and
     * cached in the same way.
     */
    public void setMisc(String pName) {
        Misc misc = new Misc(pName);
        try {
            misc.create(IxvaVikApplication.getDatabase("sitting"));
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        mMisc = misc;
    }

    /**
     * Replaces the cached Misc without writing anything to the database.
     */
    public void setMisc(Misc pMisc) {
        mMisc = pMisc;
    }

    public double getEncryptionProgress() {
        return mEncryptionProgress;
    }

    public void setEncryptionProgress(double encryptionProgress) {
        this.mEncryptionProgress = encryptionProgress;
    }

    public String getEncryptingFileTitle() {
        return mEncryptingFileTitle;
    }

    public void setEncryptingFileTitle(String pEncryptingFileTitle) {
        mEncryptingFileTitle = pEncryptingFileTitle;
    }

    public boolean isIsEncrypting() {
        return mIsEncrypting;
    }

    public void setIsEncrypting(boolean pIsEncrypting) {
        mIsEncrypting = pIsEncrypting;
    }

    public Map<String,ResourceCounter> getResourceCountMap() {
        return mResourceCountMap;
    }

    public void setResourceCountMap(Map<String,ResourceCounter> mResourceCountMap) {
        this.mResourceCountMap = mResourceCountMap;
    }

    /**
     * Returns the single queue built in the constructor; callers add and remove syncers on this
     * shared instance directly.
     */
    public ConcurrentLinkedQueue<CouchDBSyncer> getDownloadSyncQueue() {
        return mDownloadSyncQueue;
    }

    public boolean isReturnToLogin() {
        return mReturnToLogin;
    }

    public void setReturnToLogin(boolean pReturnToLogin) {
        mReturnToLogin = pReturnToLogin;
    }

    public boolean isClearCredentials() {
        return mClearCredentials;
    }

    public void setClearCredentials(boolean pClearCredentials) {
        mClearCredentials = pClearCredentials;
    }

    public List<ResourceDownload> getActiveDownloads() {
        return mActiveDownloads;
    }

    public void setActiveDownloads(List<ResourceDownload> pActiveDownloads) {
        mActiveDownloads = pActiveDownloads;
    }

    public String getAuthId() {
        return mAuthId;
    }

    public void setAuthId(String pAuthId) {
        mAuthId = pAuthId;
    }
}
