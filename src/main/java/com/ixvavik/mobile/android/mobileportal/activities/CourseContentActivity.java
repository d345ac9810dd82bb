/*
 * Runs the course content screen as a master/detail pair: a master list fragment on one side, and
 * a detail holder whose fragment is switched between the resource list, test dashboard, quiz
 * history, quiz, quiz transcript and download manager. mDetailFragmentType records which detail
 * screen is showing. onSaveInstanceState writes that type, the structural node id, the filter and
 * the flags, so that onCreate can rebuild the matching fragment after the activity is recreated.
 * Back presses are routed by mDetailFragmentType together with mBackpressDestination, a map from
 * each quiz-related screen to the screen that back should lead to; the map is kept in the
 * application model across recreation. With a single pane (no split screen view), the master and
 * detail holders are swapped with slide animations and visibility changes. The class also runs the
 * navigation drawer, menu callbacks and the exit or logout dialog.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.AnimUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.TreeNode;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentAboutDialog;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentInfoDialog;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentQuiz;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentQuizHistory;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentQuizTranscript;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.login.LoginAct;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.QuizSetupData;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.views.PortalSearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the listener interfaces so that the master list and resource fragments can report
 * title and detail changes, the app menu can report which entry was tapped, and the download
 * manager can set the action bar title.
 */
public class CourseContentActivity extends IxvaVikActivity implements FragmentMasterListResources.TitleChangedListener,
    FragmentMasterListResources.DetailChangedListener,
    AppMenuFragment.OnFragmentInteractionListener, FragmentDownloadManager.TitleChangeListener {

    /**
     * Public bundle keys shared with the fragments. KEY_NODE_ID, KEY_CONTENT_TYPE and
     * KEY_FRAG_RETURN go into detail fragment arguments; the others are saved instance state keys.
     */
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_DETAIL_FILTER_TYPE = "detailFilterType";
    public static final String KEY_NODE_ID = "NodeId";
    public static final String KEY_FRAG_RETURN = "FragmentReturn";
    /**
     * Private because only this class's own saved state uses it; it stores mDetailFragmentType.
     */
    private static final String KEY_FRAG_TYPE = "FragmentType";
    public static final String KEY_IS_DETAIL_DISPLAYED = "isDetailDisplayed";
    public static final String KEY_INITIAL_NODESET = "InitialNodeSet";
    public static final String KEY_STRUCTURAL_NODE_ID = "StructuralNodeId";
    /**
     * The TYPE_ strings are the values of mDetailFragmentType, and they serve as both the keys and
     * the values of mBackpressDestination.
     */
    public static final String TYPE_RESOURCES = "FragmentTypeResources";
    public static final String TYPE_LIST = "FragmentTypeList";
    public static final String TYPE_TEST_DASH = "FragmentTypeTestDash";
    public static final String TYPE_TEST_HISTORY = "FragmentTypeTestHistory";
    public static final String TYPE_QUIZ = "FragmentTypeQuiz";
    public static final String TYPE_QUIZ_TRANSCRIPT = "FragmentTypeQuizReport";
    /**
     * Set by displayDownloadManagerFragment. The restore switch in setupMasterAndDetailFragments
     * has no case for it.
     */
    public static final String TYPE_DOWNLOAD_FRAGMENT = "Download";
    /**
     * Named values for the reload flag taken by the load methods: true gives the backward
     * slide-in-from-left animation.
     */
    public static final boolean RELOAD = true;
    public static final boolean LOAD = false;

    /**
     * Set to true whenever reloadResourceFragment swaps the resource list back in; no code in this
     * class sets it back to false.
     */
    public boolean mFragmentReplaced;

    /**
     * Non-null only when the inflated layout variant has a splitScreen view. isTwoScreen is based
     * solely on this.
     */
    private View mSplitScreenView;
    /**
     * Row index handed to the master list by highlightListItem; it is 1 until setSelectedListIndex
     * changes it.
     */
    private int mSelectedListIndex = 1;
    /**
     * Resource filter for the detail list. It is saved and restored with the instance state and
     * handed back to the detail fragment in onResume.
     */
    private int mCurrentDetailFilterType;
    private LinearLayout mDetailFragmentHolder;
    private LinearLayout mMasterFragmentHolder;

    private String mDrawerTitle;
    private String mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FragmentInfoDialog mInfoDialog;
    /**
     * Starts as TYPE_RESOURCES, so the first onResume pushes the current node and filter into the
     * resource detail fragment.
     */
    private String mDetailFragmentType = TYPE_RESOURCES;
    private FragmentMasterListResources mDetailFragment;
    /**
     * After recreation this is rebuilt from mStructuralNodeId by a database lookup. Otherwise
     * onDetailChanged and displayDetailFragment update it. It can be null.
     */
    private PortalItemBaseNode mCurrentlyDisplayedNode;
    private FragmentMasterList mFragmentMasterList;
    private AlertDialog.Builder mExitAlert;
    /**
     * Set in onResume once the resource detail has been given its node, and carried through saved
     * state.
     */
    private boolean mInitialNodeSet;
    private ArrayList<PortalItemBaseNode> mSectionsForBreadcrumbs;
    private FragmentDownloadManager mDownloadManagerFragment;
    private FragmentAboutDialog mAboutDialog;
    /**
     * False after a fresh setup and true after setupMasterAndDetailFragments restores from saved
     * state.
     */
    private boolean mOrientationChanged;
    private FragmentTestDashboard mTestDashboardFragment;
    private FragmentQuizHistory mHistoryFragment;
    private FragmentQuiz mFragmentQuiz;
    private FragmentQuizTranscript mFragmentQuizTranscript;
    /**
     * Maps a screen type to the type that back should return to, for example TYPE_QUIZ to
     * TYPE_TEST_HISTORY. The same map instance is stored in the model by onSaveInstanceState.
     */
    private Map<String, String> mBackpressDestination;
    /**
     * Tag of the fragment treated as the master, written by the load methods.
     */
    private String mCurrentMasterFragment;
    private MenuItem mSearchItem;
    private ProgressBar mProgressBar;
    private LayoutInflater mLayoutInflater;
    /**
     * In single-pane mode, true while the detail holder is shown in place of the master list.
     * onBackPressed uses it to choose between going back to the master and showing the exit
     * dialog.
     */
    private boolean mIsDetailDisplayed;
    /**
     * Node that the test and resource screens were opened for. Every back-navigation reload passes
     * it along, and it is saved across recreation.
     */
    private String mStructuralNodeId;
    /**
     * True only when onCreate ran without saved state; onResume passes it to the master list.
     */
    private boolean mFirstLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields are restored before setupUI because setupMasterAndDetailFragments reads
        // mDetailFragmentType and mIsDetailDisplayed to choose which fragment to put back and
        // which holder to show.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FRAG_TYPE)) {
            mDetailFragmentType = savedInstanceState.getString(KEY_FRAG_TYPE);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IS_DETAIL_DISPLAYED)) {
            mIsDetailDisplayed = savedInstanceState.getBoolean(KEY_IS_DETAIL_DISPLAYED);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INITIAL_NODESET)) {
            mInitialNodeSet = savedInstanceState.getBoolean(KEY_INITIAL_NODESET);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STRUCTURAL_NODE_ID)) {
            mStructuralNodeId = savedInstanceState.getString(KEY_STRUCTURAL_NODE_ID);
            // getNodeFromDb returns null when there is no selected sitting, no such document, or a
            // database error, so mCurrentlyDisplayedNode can stay null after a restore.
            mCurrentlyDisplayedNode = getNodeFromDb(mStructuralNodeId);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DETAIL_FILTER_TYPE)) {
            mCurrentDetailFilterType = savedInstanceState.getInt(KEY_DETAIL_FILTER_TYPE);
        }

        // This comes after the state restore and before the model registration, so the fragments
        // exist by the time onResume uses mFragmentMasterList and mDetailFragment.
        setupUI(savedInstanceState);

        // we only care about if we are loading the activity for the first time
        mFirstLoad = savedInstanceState == null;

        // Registers this instance in the application model so that code outside the activity can
        // reach it.
        IxvaVikApplication.getModel().setmCurrCourseContentActivity(this);
        // Takes back the map that onSaveInstanceState stored in the model, so back routes survive
        // recreation. On first use the model has none and an empty map is created.
        mBackpressDestination = IxvaVikApplication.getModel().getBackpressDestination();
        if (mBackpressDestination == null) {
            mBackpressDestination = new HashMap<String, String>();
        }

        mDrawerTitle = getString(R.string.app_name);
        if (IxvaVikApplication.getModel().getSelectedSitting() != null) {
            // Tags crash reports with the database name of the selected sitting when one is
            // selected.
            Crashlytics.setString("Sitting name", IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
        }
    }

    /**
     * Loads a node document from the database named after the selected sitting. It returns null
     * when no sitting is selected, when the document is missing or has no current revision, or
     * when Couchbase Lite throws; in that last case the exception is only printed.
     */
    private PortalItemBaseNode getNodeFromDb(String nodeId) {
        try {
            if (IxvaVikApplication.getModel().getSelectedSitting() != null) {
                final Document doc  = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel()
                    .getSelectedSitting().getDatabaseName()).getDocument(nodeId);

                if (doc != null && doc.getCurrentRevision() != null) {
                    return new PortalItemBaseNode(doc);
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mCurrentlyDisplayedNode itself is not saved; only mStructuralNodeId is, and onCreate
        // rebuilds the node from that id.
        outState.putString(KEY_FRAG_TYPE, mDetailFragmentType);
        outState.putBoolean(KEY_INITIAL_NODESET, mInitialNodeSet);
        outState.putBoolean(KEY_IS_DETAIL_DISPLAYED, mIsDetailDisplayed);
        outState.putString(KEY_STRUCTURAL_NODE_ID, mStructuralNodeId);
        outState.putInt(KEY_DETAIL_FILTER_TYPE, mCurrentDetailFilterType);

        // The back-route map does not go into the bundle. It is kept in the model, and onCreate
        // reads it back from there.
        IxvaVikApplication.getModel().setBackpressDestination(mBackpressDestination);
        super.onSaveInstanceState(outState);
    }

    private void setupUI(Bundle savedInstanceState) {
        // The content view must be set before any findViewById, and the holders must be found
        // before setupMasterAndDetailFragments changes their visibility.
        setContentView(R.layout.activity_course_content);
        mLayoutInflater = LayoutInflater.from(this);
        mProgressBar = (ProgressBar) findViewById(R.id.course_content_progress_bar);
        mSplitScreenView = findViewById(R.id.splitScreen);
        mDetailFragmentHolder = (LinearLayout) findViewById(R.id.fragment_detail_holder);
        mMasterFragmentHolder = (LinearLayout) findViewById(R.id.fragment_master_holder);
        setupMasterAndDetailFragments(savedInstanceState);
        setupNavigationDrawer();
    }

    /**
     * True in the two-pane layout, where master and detail stay visible side by side; false in the
     * single-pane layout, where the holders are swapped.
     */
    public boolean isTwoScreen() {
        return mSplitScreenView != null;
    }

    // Set up the Navigation Drawer
    private void setupNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // While the drawer is open the action bar shows the app name. onDrawerOpened stores the
        // current title in mTitle, and onDrawerClosed puts it back.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(mTitle);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mTitle = getSupportActionBar().getTitle().toString();
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        // The toggle listens to the drawer so the home icon follows the drawer's open and closed
        // state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Requires mFragmentMasterList, which setupMasterAndDetailFragments always assigns.
     */
    public void highlightListItem() {
        mFragmentMasterList.highlightListItem(mSelectedListIndex);
    }

    public void setSelectedListIndex(int index) {
        this.mSelectedListIndex = index;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the configuration change so the drawer toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // A help dialog left open from before is dismissed whenever the activity comes back to the
        // foreground.
        if (mInfoDialog != null && mInfoDialog.isVisible()) {
            mInfoDialog.dismiss();
        }

        // TODO : Is this the right place for this ?
        if (mDetailFragmentType.equals(TYPE_RESOURCES)) {
            // Only for the resource detail. The master list is told the selection changed (with
            // true only on a fresh start), and the detail fragment gets back the node and filter
            // restored in onCreate or recorded by onDetailChanged.
            mFragmentMasterList.onSelectionChanged(mFirstLoad);
            mDetailFragment.setCurrentDisplayedNode(mCurrentlyDisplayedNode);
            mDetailFragment.setDetailType(mCurrentDetailFilterType);

            mInitialNodeSet = true;
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        // Straight up hack to protect against sittings being null and a NPE...
        if (IxvaVikApplication.getModel().getSittings() == null) {
            // finish() only queues the close, so super.onResume must still run; the framework
            // requires that call in every onResume.
            finish();
        }

        super.onResume();
    }

    @SuppressLint( "commit" )
    private void setupMasterAndDetailFragments(Bundle savedInstanceState) {

        final FragmentManager manager = getSupportFragmentManager();
        // On a fresh start the master list is looked up by tag and added only if it is missing,
        // while a new resource detail is always added. commit() runs these asynchronously, so the
        // fragments attach after this method returns.
        if (savedInstanceState == null) {
            // Save what fragment we are working with for when we resume the activity
            mCurrentMasterFragment = "FragmentMasterList";

            // Set up a new master fragment
            mFragmentMasterList = (FragmentMasterList) manager.findFragmentByTag("FragmentMasterList");

            if (mFragmentMasterList == null) {
                mFragmentMasterList = new FragmentMasterList();

                manager.beginTransaction()
                        .add(R.id.fragment_master_holder, mFragmentMasterList, "FragmentMasterList")
                        .commit();
            }

            // set up a new mDetailFragment and switch it in
            mDetailFragment = new FragmentMasterListResources();
            manager.beginTransaction().add(R.id.fragment_detail_holder, mDetailFragment,
                    "FragmentMasterListResources").commit();
            // A fresh start always begins on the resource detail, whatever the field held before.
            mDetailFragmentType = TYPE_RESOURCES;

            // pass the detail changed listener to the master list
            mFragmentMasterList.setDetailChangedListener(this);

            mOrientationChanged = false;
        } else {
            // After recreation the fragment manager has already put back the fragments it had, so
            // they are found by tag. If one is missing, a new instance stands in and is added to
            // its holder (the resource detail only when it is the screen being restored).
            mFragmentMasterList = (FragmentMasterList) getSupportFragmentManager().findFragmentByTag("FragmentMasterList");
            if (mFragmentMasterList == null) {
                mFragmentMasterList = new FragmentMasterList();
                manager.beginTransaction().add(R.id.fragment_master_holder, mFragmentMasterList, "FragmentMasterList").commit();
            }
            // the retained master list must report detail changes to this instance
            mFragmentMasterList.setDetailChangedListener(this);

            mDetailFragment = (FragmentMasterListResources) getSupportFragmentManager()
                    .findFragmentByTag("FragmentMasterListResources");

            // if we are popping the backstack (replacing Download Manager fragment),
            // there's a chance the mDetail fragment will be null, so we protect against a NPE here
            if (mDetailFragment == null) {
                mDetailFragment = new FragmentMasterListResources();
                if (mDetailFragmentType.equals(TYPE_RESOURCES)) {
                    manager.beginTransaction().add(R.id.fragment_detail_holder, mDetailFragment, "FragmentMasterListResources").commit();
                }
            }

            // Restored starts always pass false, unlike onResume's first-load flag.
            mFragmentMasterList.onSelectionChanged(false);

            // In single-pane mode with the detail showing when state was saved, the holders are
            // set straight to their end state, with no animation.
            if (mIsDetailDisplayed && !isTwoScreen()) {
                mMasterFragmentHolder.setVisibility(View.INVISIBLE);
                mDetailFragmentHolder.setVisibility(View.VISIBLE);
            }

            // Make sure we have the right Fragment
            switch (mDetailFragmentType) {

                case TYPE_TEST_DASH:
                    mTestDashboardFragment = (FragmentTestDashboard) getSupportFragmentManager()
                            .findFragmentByTag("FragmentTestDashboard");

                    if (mTestDashboardFragment == null) {
                        mTestDashboardFragment = new FragmentTestDashboard();
                        final Bundle data = new Bundle();
                        data.putString(FragmentTestDashboard.KEY_STRUCT_NODE_ID, mStructuralNodeId);
                        mTestDashboardFragment.setArguments(data);
                    }
                    manager.beginTransaction()
                            .replace(R.id.fragment_detail_holder, mTestDashboardFragment, "FragmentTestDashboard").commit();
                    break;

                case TYPE_QUIZ:
                    mFragmentQuiz = (FragmentQuiz) getSupportFragmentManager()
                            .findFragmentByTag("FragmentQuiz");

                    if (mFragmentQuiz == null) {
                        mFragmentQuiz = new FragmentQuiz();
                    }
                    manager.beginTransaction()
                            .replace(R.id.fragment_detail_holder, mFragmentQuiz, "FragmentQuiz").commit();
                    break;
                case TYPE_TEST_HISTORY:
                    mHistoryFragment = (FragmentQuizHistory) getSupportFragmentManager()
                            .findFragmentByTag("FragmentQuizHistory");

                    if (mHistoryFragment == null) {
                        mHistoryFragment = new FragmentQuizHistory();

                    }

                    manager.beginTransaction()
                            .replace(R.id.fragment_detail_holder, mHistoryFragment, "FragmentQuizHistory").commit();

                    break;
                case TYPE_QUIZ_TRANSCRIPT:

                    mFragmentQuizTranscript = (FragmentQuizTranscript) getSupportFragmentManager()
                            .findFragmentByTag("FragmentQuizTranscript");

                    if (mFragmentQuizTranscript == null) {
                        mFragmentQuizTranscript = new FragmentQuizTranscript();
                    }
                    manager.beginTransaction()
                            .replace(R.id.fragment_detail_holder, mFragmentQuizTranscript, "FragmentQuizTranscript").commit();

                    break;
            }

            mOrientationChanged = true;
        }
    }

    /**
     * Returns null when there is no master list.
     */
    public ResourceCounter getResourceCount() {
        if (mFragmentMasterList != null) {
            return mFragmentMasterList.getResourceCount();
        } else {
            return null;
        }
    }

    /**
     * Always builds a new dashboard with the node id as its "nodeId" argument, and marks the
     * detail as displayed.
     */
    public void loadTestDashboard(String nodeId, boolean reload, boolean justReturning) {
        mCurrentMasterFragment = "FragmentTestDashboard";
        mStructuralNodeId = nodeId;
        mIsDetailDisplayed = true;
        mTestDashboardFragment = new FragmentTestDashboard();

        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        // reload gives the backward slide; justReturning is applied second, so it wins when both
        // are set. For example, back from history on two panes calls this with reload true and
        // justReturning true, so the forward slide-in-from-right is used; on one pane only reload
        // is true, so the dashboard slides in from the left.
        if (reload) {
            fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        if (justReturning) {
            fragTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        final Bundle data = new Bundle();
        data.putString(FragmentTestDashboard.KEY_STRUCT_NODE_ID, nodeId);
        mTestDashboardFragment.setArguments(data);

        fragTransaction.replace(R.id.fragment_detail_holder, mTestDashboardFragment, "FragmentTestDashboard");
        fragTransaction.commit();

        // TODO : Not sure why we must do this. When returning from the test history, the animations reset
        // and the animation is not set to animateDetailInMasterOut.
        if (!justReturning && !reload && !isTwoScreen()) {
            animateDetailInMasterOut();
        }

        mDetailFragmentType = TYPE_TEST_DASH;
    }

    /**
     * Reuses the existing resource fragment rather than creating one. KEY_FRAG_RETURN is true and
     * the node id is added only when it is non-null. The type is set back to TYPE_RESOURCES.
     */
    public void reloadResourceFragment(String nodeId, boolean reload) {
        mStructuralNodeId = nodeId;
        mCurrentMasterFragment = "FragmentMasterList";

        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        if (reload) {
            fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        final Bundle dataBundle = new Bundle();
        dataBundle.putBoolean(KEY_FRAG_RETURN, true);
        if (nodeId != null) {
            dataBundle.putString(KEY_NODE_ID, nodeId);
        }

        // mDetailFragment can be null here, so the instance the fragment manager holds under its
        // tag is used.
        if (mDetailFragment == null) {
            mDetailFragment = (FragmentMasterListResources) getSupportFragmentManager()
                .findFragmentByTag("FragmentMasterListResources");
        }

        mDetailFragment.setArguments(dataBundle);
        fragTransaction.replace(R.id.fragment_detail_holder, mDetailFragment, "FragmentMasterListResources");
        fragTransaction.commit();
        mDetailFragmentType = TYPE_RESOURCES;

        //make a note that we have just replaced the fragment.
        mFragmentReplaced = true;
    }

    /**
     * With reload true the history is shown again with the backward slide, and no quiz setup is
     * built. Otherwise it slides forward and builds a QuizSetupData from the node's title, the
     * question types and the options, then stores it in the model.
     */
    public void loadTestHistory(String nodeId, Integer size, boolean completedTest, String testType, boolean reload, PortalItemResourceNode configuration, boolean testGroupRelated) {

        mStructuralNodeId = nodeId;
        mHistoryFragment = new FragmentQuizHistory();

        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        if (reload) {
            fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        // If you are going forward and need to setup a quiz. Save information about that setup here.
        } else {

            fragTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            final String[] qTypes = getResources().getStringArray(R.array.quiz_question_types);

            PortalItemBaseNode quizTopNode;
            // The header comes from the title of the node that nodeId names, looked up in the
            // selected sitting's database.
            quizTopNode = DBUtils.fetchNodeFromDb(nodeId, IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());

            final String header = String.format(getString(R.string.questions_for), quizTopNode.getTitle());
            final QuizSetupData quizData = new QuizSetupData(header, getString(R.string.question_explanation), size, qTypes, nodeId, completedTest, testType);

            if (configuration != null) {
                quizData.setTestConfig(configuration);
            }
            quizData.setNodeRelatedTests(testGroupRelated);

            IxvaVikApplication.getModel().setQuizSetupData(quizData);
        }

        // The configuration is passed on in both branches, including null.
        mHistoryFragment.setTestConfig(configuration);

        fragTransaction.replace(R.id.fragment_detail_holder, mHistoryFragment, "FragmentQuizHistory");
        fragTransaction.commit();

        mDetailFragmentType = TYPE_TEST_HISTORY;
        // Records where back goes from history. For example, onBackPressed from a transcript calls
        // this with configuration null, so history's back leads to the test dashboard.
        if (configuration == null) {
            mBackpressDestination.put(TYPE_TEST_HISTORY, TYPE_TEST_DASH);
        // With a test configuration, going back returns to the resources.
        } else {
            mBackpressDestination.put(TYPE_TEST_HISTORY, TYPE_RESOURCES);
        }
    }

    // TODO : This method should have the same params as loadTestHistory
    public void historicQuizClicked(String nodeId, boolean viewingTranscript, boolean reload, String fromType, String type,
                                    Integer size, Quiz historicQuiz, PortalItemResourceNode configuration, boolean testGroupRelated) {

        // Set up supportFragmentTransaction
        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();


        // These animations belong to fragTransaction, which only the transcript branch commits.
        if (reload) {
            fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // You should't be reloading quiz fragment if you are viewing the quiz transcript
        } else {
            fragTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        if (viewingTranscript) {
            mFragmentQuizTranscript = new FragmentQuizTranscript();

            mDetailFragmentType = TYPE_QUIZ_TRANSCRIPT;
            mBackpressDestination.put(TYPE_QUIZ_TRANSCRIPT, fromType);
            fragTransaction.replace(R.id.fragment_detail_holder, mFragmentQuizTranscript, "FragmentQuizTranscript");
            fragTransaction.commit();

        } else {

            // Fetch a support fragment transaction
            final FragmentTransaction quizTransaction = getSupportFragmentManager().beginTransaction();

            mFragmentQuiz = new FragmentQuiz();

            final Bundle data = new Bundle();

            // The quiz gets its parent node, test type and flagged switch as arguments only when
            // nodeId is non-null.
            if (nodeId != null) {
                data.putString(FragmentQuiz.PARAM_PARENT_NODE_ID, nodeId);
                data.putString(FragmentQuiz.PARAM_TEST_TYPE, type);
                // the dashboard's bookmark switch: draw the quiz from the flagged questions
                data.putBoolean(FragmentQuiz.PARAM_FLAGGED_GENR8, testGroupRelated);
                mFragmentQuiz.setArguments(data);
            }

            if (configuration != null) {
                mFragmentQuiz.setTestConfig(configuration);
            }

            if (historicQuiz == null) {

                // You are starting a new Quiz so set up the setup data.
                final String[] qTypes = getResources().getStringArray(R.array.quiz_question_types);

                String header;
                // The header uses the node's title when there is a nodeId, and otherwise the
                // configuration's title, so configuration must be non-null when nodeId is null.
                if (nodeId != null) {

                        PortalItemBaseNode quizTopNode;
                        quizTopNode = DBUtils.fetchNodeFromDb(nodeId, IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());

                        header = String.format(getString(R.string.questions_for), quizTopNode.getTitle());

                } else {
                    header = String.format(getString(R.string.questions_for), configuration.getTitle());
                }

                // The setup data uses mStructuralNodeId, not nodeId. Its sixth argument is
                // viewingTranscript, which is always false in this branch.
                final QuizSetupData quizSetupData = new QuizSetupData(header, getString(R.string.question_explanation), size, qTypes, mStructuralNodeId, viewingTranscript, type);
                mFragmentQuiz.setQuizSetupData(quizSetupData);

            } else {
                // You are resuming a quiz from the quiz history window.
                mFragmentQuiz.setQuiz(historicQuiz);
            }

            mDetailFragmentType = TYPE_QUIZ;
            mBackpressDestination.put(TYPE_QUIZ, fromType);
            quizTransaction.replace(R.id.fragment_detail_holder, mFragmentQuiz, "FragmentQuiz");
            quizTransaction.commit();

        }

    }

    /**
     * Opens a finished quiz at questionIndex for review. The arguments and the quiz are set only
     * when nodeId is non-null.
     */
    public void loadCompletedQuiz(String nodeId, String type, int questionIndex, Quiz historicQuiz) {

        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        mFragmentQuiz = new FragmentQuiz();

        final Bundle data = new Bundle();

        if (nodeId != null) {
            data.putString(FragmentQuiz.PARAM_PARENT_NODE_ID, nodeId);
            data.putString(FragmentQuiz.PARAM_TEST_TYPE, type);
            data.putInt(FragmentQuiz.PARAM_QUESTION_INDEX, questionIndex);
            mFragmentQuiz.setArguments(data);
            mFragmentQuiz.setQuiz(historicQuiz);
        }

        mDetailFragmentType = TYPE_QUIZ;
        // Back from this review goes through onQuizReviewBackPress, because onBackPressed checks
        // TYPE_QUIZ's destination for TYPE_QUIZ_TRANSCRIPT.
        mBackpressDestination.put(TYPE_QUIZ, TYPE_QUIZ_TRANSCRIPT);
        // Always the forward slide, since this is reached only by moving ahead from a transcript.
        fragTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        fragTransaction.replace(R.id.fragment_detail_holder, mFragmentQuiz, "FragmentQuiz");
        fragTransaction.commit();

    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    public void onBackPressed() {
        // TODO : Expand this
        // if we are in the quiz history fragment, quiz fragment, or quiz transcript fragment, provide
        // access to the smart backpress data
        if (mDetailFragmentType.equals(TYPE_TEST_DASH)) {
            if (isTwoScreen()) {
                reloadResourceFragment(mStructuralNodeId, isTwoScreen());
            } else {
                reloadResourceFragment(mStructuralNodeId, isTwoScreen());
                displayMasterFragment();
            }
        } else if (mDetailFragmentType.equals(TYPE_TEST_HISTORY)) {
            // The history screen returns to whichever screen loadTestHistory or
            // onQuizReviewBackPress recorded for it, and to the resources when none is recorded
            // (the map is new after the process was killed).
            if (TYPE_TEST_DASH.equals(mBackpressDestination.get(TYPE_TEST_HISTORY))) {
                loadTestDashboard(mStructuralNodeId, true, isTwoScreen());
            } else {
                reloadResourceFragment(mStructuralNodeId, isTwoScreen());
            }

        } else if (mDetailFragmentType.equals(TYPE_QUIZ_TRANSCRIPT)) {
            // A transcript goes back according to where its quiz was opened from, which is
            // TYPE_QUIZ's entry. The branches are tested in order, and the dashboard is the final
            // fallback.
            if (mBackpressDestination.get(TYPE_QUIZ) != null && mBackpressDestination.get(TYPE_QUIZ).equals(TYPE_TEST_HISTORY)) {
                loadTestHistory(mStructuralNodeId, null, false, null, true, null, IxvaVikApplication.getModel().getQuizSetupData().isNodeRelatedTests());
            } else if (mBackpressDestination.get(TYPE_QUIZ) != null && mBackpressDestination.get(TYPE_QUIZ).equals(TYPE_RESOURCES)) {
                reloadResourceFragment(mStructuralNodeId, isTwoScreen());
            } else if (mBackpressDestination.get(TYPE_QUIZ) != null && mBackpressDestination.get(TYPE_QUIZ).equals(TYPE_QUIZ_TRANSCRIPT)) {
                loadTestDashboard(mStructuralNodeId, true, isTwoScreen());
            } else if (mBackpressDestination.get(TYPE_TEST_HISTORY) != null) {
                // Reached only when TYPE_QUIZ has no entry; it reloads history with the current
                // quiz's test configuration.
                loadTestHistory(mStructuralNodeId, null, false, null, true, IxvaVikApplication.getModel().getCurrentQuiz().getTestConfiguration(), true);
            } else {
                loadTestDashboard(mStructuralNodeId, true, isTwoScreen());
            }
        } else if (mDetailFragmentType.equals(TYPE_QUIZ)) {
            // A quiz opened for review from a transcript goes back to a new transcript. Every
            // other quiz goes through onQuizBackpress.
            if (mBackpressDestination.get(TYPE_QUIZ) != null && mBackpressDestination.get(TYPE_QUIZ).equals(TYPE_QUIZ_TRANSCRIPT)) {

                //Reload transcript if you went through the quiz review...
                onQuizReviewBackPress();

            } else {
                onQuizBackpress();
            }
        } else if (mDetailFragmentType.equals(TYPE_DOWNLOAD_FRAGMENT)) {
            getSupportFragmentManager().popBackStack();
            mDetailFragmentType = TYPE_RESOURCES;
        } else if (mIsDetailDisplayed) {
            displayMasterFragment();
        } else {
            showExitAlert(false);
        }

        // Whichever branch ran, each back press moves the current scorecard up to its parent when
        // there is one.
        if (IxvaVikApplication.getModel().getCurrentScorecard() != null) {
            IxvaVikApplication.getModel().setCurrentScorecard(IxvaVikApplication.getModel().getCurrentScorecard().getParent());
        }
    }

    /**
     * History when the quiz came from history; any other recorded destination, or none (the map
     * is new after the process was killed), reloads the test dashboard.
     */
    public void onQuizBackpress() {
        if (TYPE_TEST_HISTORY.equals(mBackpressDestination.get(TYPE_QUIZ))) {
            loadTestHistory(mStructuralNodeId, null, false, null, true, null, IxvaVikApplication.getModel().getQuizSetupData().isNodeRelatedTests());
        } else if (TYPE_QUIZ.equals(mBackpressDestination.get(TYPE_QUIZ))) {
            loadTestDashboard(mStructuralNodeId, true, isTwoScreen());
        } else {
            loadTestDashboard(mStructuralNodeId, true, isTwoScreen());
        }
    }

    /**
     * Builds a new transcript with the backward slide and points history's back route at the
     * dashboard. TYPE_QUIZ still maps to TYPE_QUIZ_TRANSCRIPT, so a later back press from this
     * transcript takes the dashboard branch in onBackPressed.
     */
    public void onQuizReviewBackPress() {
        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentQuizTranscript = new FragmentQuizTranscript();
        mDetailFragmentType = TYPE_QUIZ_TRANSCRIPT;
        mBackpressDestination.put(TYPE_TEST_HISTORY, TYPE_TEST_DASH);
        fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        fragTransaction.replace(R.id.fragment_detail_holder, mFragmentQuizTranscript, "FragmentQuizTranscript");
        fragTransaction.commit();
    }

    public DrawerLayout getNavigationDrawer() {
        return mDrawerLayout;
    }

    /**
     * On "yes", a logout also clears stored preferences. The full-load flag is then reset and the
     * syncer is cleaned up. With more than one sitting, only this activity closes; otherwise the
     * login screen opens with FLAG_ACTIVITY_CLEAR_TOP and a "return" extra. "No" only dismisses
     * the dialog.
     */
    public void showExitAlert(final boolean isLoggingOut) {

        mExitAlert = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon_warning_triangle)
            .setTitle(R.string.confirm_exit_title)
            .setMessage(isLoggingOut ? R.string.confirm_exit_message_logout : R.string.confirm_exit_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isLoggingOut) {
                        PreferenceUtils.clear(CourseContentActivity.this);
                    }

                    // Reset Full Load Flag
                    IxvaVikApplication.getModel().setFullyLoaded(false);
                    IxvaVikApplication.getModel().getSyncer().cleanUp(getApplicationContext(), true);

                    // Handle case when multiple sittings exist, User should not be taken back to login page if
                    // they still have a valid selected sitting. Otherwise take them to the login page.

                    if (IxvaVikApplication.getModel().getSittings().size() > 1) {
                        CourseContentActivity.this.finish();
                    } else {
                        IxvaVikApplication.getModel().setReturnToLogin(false);
                        final Intent newIntent = new Intent(getApplicationContext(), LoginAct.class);
                        newIntent.putExtra(LoginAct.KEY_RETURN, true);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(newIntent);
                    }
                }

            })
            .setNegativeButton(android.R.string.no, null);

        mExitAlert.show();
    }

    /**
     * Index 0 opens the download manager, 1 the app info and 2 the help screen; other indexes open
     * nothing. The drawer is closed in every case.
     */
    @Override
    public void onFragmentInteraction(int index) {
        switch (index) {
            case 0:
                final Intent downloadManagerIntent = new Intent(this, DownloadManagerActivity.class);
                startActivity(downloadManagerIntent);
                break;
            case 1:
                final Intent appInfoIntent = new Intent(this, ApplicationInfoActivity.class);
                startActivity(appInfoIntent);
                break;
            case 2:
                final Intent needHelpIntent = new Intent(this, NeedHelpActivity.class);
                startActivity(needHelpIntent);
            default:
                break;
        }

        closeNavDrawer();
    }

    @Override
    public void titleChanged(ArrayList<PortalItemBaseNode> nodes) {
        sendTitleChangeToAnalytics(nodes);
        setSectionsForBreadcrumbs(nodes);
    }

    /**
     * Reads the hierarchy straight from the master list and does not update
     * mSectionsForBreadcrumbs.
     */
    public ArrayList<PortalItemBaseNode> updateBreadcrumbs() {
        return mFragmentMasterList.getHierarchyOfNodes();
    }

    private void sendTitleChangeToAnalytics(ArrayList<PortalItemBaseNode> nodes) {
        // grab the most recent breadcrumb node
        final PortalItemBaseNode current = nodes.get(nodes.size() - 1);
    }

    /**
     * Ignored while there is no detail fragment. Otherwise the list is updated and the node and
     * filter are recorded, so onResume can reapply them.
     */
    @Override
    public void onDetailChanged(PortalItemBaseNode parent, int detailTypeFilter) {
        if (mDetailFragment != null) {
            mDetailFragment.updateResourceList(parent, detailTypeFilter);
            mCurrentDetailFilterType = detailTypeFilter;
            mCurrentlyDisplayedNode = parent;
        }
    }

    public void setDetailFragment(FragmentMasterListResources fragmentMasterListResources) {
        this.mDetailFragment = fragmentMasterListResources;
    }

    /**
     * Delegates to the master list; fullScrollToTop is passed through unchanged.
     */
    public void setCurrentNode(String nodeId, boolean fullScrollToTop) {
        mFragmentMasterList.changeCurrentNode(nodeId, fullScrollToTop);
    }

    // Play videos in detail fragment
    public void playVideo(PortalItemResourceNode resource) {
        mDetailFragment.resourceClicked(resource);
    }

    /**
     * The drawer toggle handles the home button first, the notifications item opens the
     * notifications screen; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.item_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The reference is kept so onResume can dismiss this dialog if it is still showing.
     */
    public void showHelpPopup() {
        mInfoDialog = FragmentInfoDialog.newInstance(false, null);
        mInfoDialog.setCancelable(true);
        mInfoDialog.show(getSupportFragmentManager(), "FragmentInfoDialog");
    }

    public void showAboutPopup() {
        mAboutDialog = FragmentAboutDialog.newInstance();
        mAboutDialog.setCancelable(true);
        mAboutDialog.show(getSupportFragmentManager(), "mAboutDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_course_content, menu);
        setupSearchMenuItem(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wires the search action view. Focus forces the soft keyboard open on API 14 and above.
     * Picking a suggestion reads the node from the row view's tag, clears the text, hides the
     * keyboard, collapses the item and moves the master list to that node. It returns early when
     * the item has no action view.
     */
    private void setupSearchMenuItem(Menu menu) {

        mSearchItem = menu.findItem(R.id.item_search);
        final PortalSearchView searchView = (PortalSearchView) mSearchItem.getActionView();

        if (searchView == null) {
            return;
        }

        searchView.getAutoCompleteTextView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        MenuItemCompat.setOnActionExpandListener(mSearchItem, searchView);

        searchView.setCallbackListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                final PortalItemBaseNode selected = (PortalItemBaseNode) view.getTag();

                searchView.getAutoCompleteTextView().setText("");

                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getAutoCompleteTextView().getWindowToken(), 0);

                mSearchItem.collapseActionView();
                setCurrentNode(selected.getId(), false);
            }
        });
    }


    /**
     * Delegates to the master list's history stack.
     */
    public void pushHistoryStack(TreeNode nodeToMaintainFocusOn, int index) {
        mFragmentMasterList.pushHistoryStack(nodeToMaintainFocusOn, index);
    }

    public String getDetailFragmentType() {
        return mDetailFragmentType;
    }

    /**
     * Changing this outside the load methods changes both the back routing and the fragment put
     * back after recreation.
     */
    public void setDetailFragmentType(String fragmentType) {
        this.mDetailFragmentType = fragmentType;
    }

    public ArrayList<PortalItemBaseNode> getSectionsForBreadcrumbs() {
        return mSectionsForBreadcrumbs;
    }

    public void setSectionsForBreadcrumbs(ArrayList<PortalItemBaseNode> nodes) {
        this.mSectionsForBreadcrumbs = nodes;
    }

    public String getStructuralNodeId() {
        return mStructuralNodeId;
    }

    public void setStructuralNodeId(String id) {
        this.mStructuralNodeId = id;
    }

    /**
     * Marks the detail as the download manager. This is the only transaction here added to the
     * back stack, so popping it brings back the previous detail fragment.
     */
    @SuppressLint("commit")
    public void displayDownloadManagerFragment() {
        mDetailFragmentType = TYPE_DOWNLOAD_FRAGMENT;
        final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        mDownloadManagerFragment = new FragmentDownloadManager();
        fragTransaction.replace(R.id.fragment_detail_holder, mDownloadManagerFragment, "FragmentDownloadManager");
        fragTransaction.addToBackStack(null);
        fragTransaction.commit();
    }

    /**
     * An existing detail fragment is updated in place, and its node and filter are recorded.
     * Otherwise a new instance receives the node id and filter as arguments and is put in the
     * detail holder. Both paths then slide the detail holder in (single pane only).
     */
    public void displayDetailFragment(PortalItemBaseNode parent, int detailTypeFilter) {
        mDetailFragmentType = TYPE_RESOURCES;
        mIsDetailDisplayed = true;
        if (mDetailFragment == null) {
            mDetailFragment = new FragmentMasterListResources();

            final Bundle details = new Bundle();
            details.putString(KEY_NODE_ID, parent.getId());
            details.putInt(KEY_CONTENT_TYPE, detailTypeFilter);
            mDetailFragment.setArguments(details);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail_holder, mDetailFragment, "FragmentMasterListResources").commit();
        } else {
            mDetailFragment.updateResourceList(parent, detailTypeFilter);
            mCurrentDetailFilterType = detailTypeFilter;
            mCurrentlyDisplayedNode = parent;
        }
        if (!isTwoScreen()) {
            animateDetailInMasterOut();
        }
    }

    /**
     * Each holder is made visible when its animation starts, because a view left INVISIBLE by an
     * earlier swap would not draw its animation. The master list is hidden only when its slide-out
     * ends.
     */
    private void animateDetailInMasterOut() {
        final Animation leftSideOut = AnimUtils.outToLeftAnimation();
        leftSideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMasterFragmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMasterFragmentHolder.setVisibility(View.INVISIBLE);
            }
        });

        final Animation rightSideIn = AnimUtils.inFromRightAnimation();
        rightSideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDetailFragmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDetailFragmentHolder.setVisibility(View.VISIBLE);
            }
        });

        mMasterFragmentHolder.startAnimation(leftSideOut);
        mDetailFragmentHolder.startAnimation(rightSideIn);
    }

    /**
     * The mirror of animateDetailInMasterOut: the detail holder slides out to the right and is
     * hidden at the end, while the master holder slides in from the left and stays visible.
     */
    private void animateMasterInDetailOut() {
        final Animation rightSideOut = AnimUtils.outToRightAnimation();
        rightSideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDetailFragmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDetailFragmentHolder.setVisibility(View.INVISIBLE);
            }
        });

        final Animation leftSideIn = AnimUtils.inFromLeftAnimation();
        leftSideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMasterFragmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMasterFragmentHolder.setVisibility(View.VISIBLE);
            }
        });

        mDetailFragmentHolder.startAnimation(rightSideOut);
        mMasterFragmentHolder.startAnimation(leftSideIn);
    }

    /**
     * Called by the download manager to set the action bar title directly.
     */
    @Override
    public void changeTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Marks the list as the current screen, refocuses the master list on mStructuralNodeId and
     * slides it back in.
     */
    public void displayMasterFragment() {
        mDetailFragmentType = TYPE_LIST;
        mIsDetailDisplayed = false;

        if (mFragmentMasterList == null) {
            mFragmentMasterList = new FragmentMasterList();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_master_holder, mFragmentMasterList, "FragmentMasterList").commit();
        }

        setCurrentNode(mStructuralNodeId, false);
        if (!isTwoScreen()) {
            animateMasterInDetailOut();
        }
    }

    public void setCurrentDetailFilterType(int detailFilter) {
        mCurrentDetailFilterType = detailFilter;
    }

    public void setCurrentlyDisplayedNode(PortalItemBaseNode node) {
        mCurrentlyDisplayedNode = node;
    }

    /**
     * Can be null, for example when the database lookup after a restore found nothing.
     */
    public PortalItemBaseNode getCurrentlyDisplayedNode() {
        return mCurrentlyDisplayedNode;
    }

    public int getCurrentDetailFilterType() {
        return mCurrentDetailFilterType;
    }

    /**
     * The drawer is at the start edge, so this also works in right-to-left layouts.
     */
    public void closeNavDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
