/*
 * Renders the detail pane for one course node and handles the downloads, playback and user-data
 * panels that belong to it. A fetch starts in updateResourceList, which asks the injected
 * presenter for the node. The result arrives in displayDetail and renderDetail draws it into web,
 * text, video, PDF and question sections; separate add methods build the pie chart, progress bar,
 * scorecard, helpdesk and bookmark panels. Each resource tile's generated view id is kept in
 * mDownloadMap under the resource id, and download callbacks and the BroadcastDetail receiver use
 * it to find the tile they restyle. Clicks pass through resourceClicked or requestDownload to the
 * presenter, and databaseUpdated then starts the download service. Model listeners set in
 * onCreateView, and receivers registered in onResume and removed in onPause, re-fetch or refresh
 * the display when user data changes.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.model.Video;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.UnsavedRevision;
import com.google.gson.Gson;
import com.radaee.pdf.Global;
import com.ixvavik.mobile.android.mobileportal.Config;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsActivity;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.DownloadManagerActivity;
import com.ixvavik.mobile.android.mobileportal.activities.HelpdeskActivity;
import com.ixvavik.mobile.android.mobileportal.activities.HelpdeskTicketSubmitQueryActivity;
import com.ixvavik.mobile.android.mobileportal.activities.PDFReaderAct;
import com.ixvavik.mobile.android.mobileportal.activities.PortalSelectionActivity;
import com.ixvavik.mobile.android.mobileportal.activities.VideoPlayerActivity;
import com.ixvavik.mobile.android.mobileportal.coursedetail.DetailModule;
import com.ixvavik.mobile.android.mobileportal.coursedetail.DetailPresenter;
import com.ixvavik.mobile.android.mobileportal.coursedetail.DetailView;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.DataChangeReceiver;
import com.ixvavik.mobile.android.mobileportal.databases.DbWriteListener;
import com.ixvavik.mobile.android.mobileportal.databases.HelpdeskDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.ProgressDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.TimestampDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.Tree;
import com.ixvavik.mobile.android.mobileportal.databases.TreeNode;
import com.ixvavik.mobile.android.mobileportal.databases.UserDataQueryResultListener;
import com.ixvavik.mobile.android.mobileportal.network.Network;
import com.ixvavik.mobile.android.mobileportal.network.NetworkCallbackListener;
import com.ixvavik.mobile.android.mobileportal.network.ResponseData;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.CouchUserDocument;
import com.ixvavik.mobile.android.mobileportal.objects.DetailHolder;
import com.ixvavik.mobile.android.mobileportal.objects.DetailListFilter;
import com.ixvavik.mobile.android.mobileportal.objects.DetailListItem;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;
import com.ixvavik.mobile.android.mobileportal.objects.HighchartsData;
import com.ixvavik.mobile.android.mobileportal.objects.PiechartSchema;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.Progress;
import com.ixvavik.mobile.android.mobileportal.objects.Question;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Scorecard;
import com.ixvavik.mobile.android.mobileportal.objects.ScorecardTree;
import com.ixvavik.mobile.android.mobileportal.objects.SortableQuizHistoryItem;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadManager;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadService;
import com.ixvavik.mobile.android.mobileportal.views.CustomBaseVideoView;
import com.ixvavik.mobile.android.mobileportal.views.ResourceView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for rendering the detail list for a node
 */
public class FragmentMasterListResources extends BrightCovePlayerFragment implements ResourceDownloadManager.ResourceDownloadManagerInterface,
		TimestampDataChangedListener, UserDataQueryResultListener, HelpdeskDataChangedListener, BookmarkDetailsActivity.BookmarksChangedListener,
		DbWriteListener, ProgressDataChangedListener, DetailView {

	public static final String TAG = "FragmentMasterListResources";
	/**
	 * Keys and status values read from the JSON body that playSecureContent receives. A status of
	 * "ok" leads to data.resourceURL, and a status of "error" shows a toast.
	 */
	private static final String KEY_STATUS = "status";
    private static final String KEY_DATA = "data";

    private static final String KEY_LOCAL_RESOURCE_URL = "resourceURL";
	private static final String STATUS_TYPE_ERROR = "error";
	private static final String STATUS_TYPE_OK = "ok";
	
	/**
	 * Node whose detail is shown. It is set from the arguments in onCreate, from the parent
	 * activity in onResume, or by updateResourceList, and it is handed to the model in onPause.
	 */
	private PortalItemBaseNode mCurrentDisplayedNode;
	/**
	 * Detail filter type that goes with the node to the presenter on every re-fetch.
	 */
	private int mDetailType;
	/**
	 * Last detail holder from the presenter. The refresh menu item, the download live query and
	 * the UPDATE_LIVEQUERY broadcast all redraw from it without fetching again.
	 */
	private DetailHolder mDetailHolder;

	private boolean mQuestionsExpanded, mNodeLinksExpanded, mHurdleListExpanded;

	/**
	 * Web item links with this prefix are treated as node ids; see onLoadResource in addWebItem.
	 */
	protected static final String DEEP_LINKING_SCHEMA = "mp://";
	
	/**
	 * Millisecond spans used by printLastAccessedDate. For example, TIME_2M is 60,000 × 2 =
	 * 120,000 ms and TIME_24H is 86,400,000 ms.
	 */
	public final static long TIME_1M = (1000 * 60);
	public final static long TIME_2M = (1000 * 60) * 2;
	public final static long TIME_1H = (1000 * 60) * 60;
	public final static long TIME_2H = (1000 * 60) * 60 * 2;
	public final static long TIME_24H = (1000 * 60) * 60 * 24;
	public final static long TIME_48H = (1000 * 60) * 60 * 24 * 2;
	public final static long TIME_72H = (1000 * 60) * 60 * 24 * 3;
	public final static long TIME_96H = (1000 * 60) * 60 * 24 * 4;
	/**
	 * Used by the web view's link handling: a link that starts with MAILTO opens an ACTION_SEND
	 * chooser with this MIME type.
	 */
	private static final String MESSAGE_RFC822 = "message/rfc822";
	private static final String MAILTO = "mailto:";

	private LayoutInflater mLayoutInflater;

	private Button mButtonClassnotes;
	private Button mButtonVideos;
	/**
	 * PiechartBridge.buildDataList looks up each dataset key of the pie chart resource here, so
	 * every key is expected to have an entry.
	 */
	private Map<String, PortalItemBaseNode> mDatasetKeys;
	private ArrayList<PortalItemBaseNode> mAllBaseNodeChildren;
	private List<PortalItemBaseNode> mNodeList;
	private View mSectionInformation;
	private View mSectionQuestionsHolder;
	private View mSectionResourcesHolder;

	private LinearLayout mInformationHolder, 
			mPdfHolder, 
			mVideoHolder,
			mQuestionHolder, 
			mHelpdeskHolder, 
			mBookmarkHolder, 
			mPiechartHolder, 
			mPiechartContentHolder, 
			mProgressBarHolder, 
			mProgressBarContentHolder, 
			mScorecardHolder, 
			mScorecardContentHolder, 
			mHurdleListContentHolder, 
			mHurdleListHolder, 
			mNodeLinkHolder;

    // Title: Questions
	private TextView mQuestionHeader;	
	private TextView mQuestionText, 
			mVideoHeader, 
			mPdfHeader;
	private RelativeLayout mVideoHeaderLayout;
	private RelativeLayout mPdfHeaderLayout;
	private RelativeLayout mQuestionHeaderLayout;
	private TextView mHeaderSubsections;

    // Title: QUESTIONS, PIE CHART, PROGRESS BAR, SCORECARD, etc
	private TextView mHeaderQuestions,
			mHeaderPiechart, 
			mHeaderProgressbar, 
			mHeaderScorecard, 
			mHeaderTestList;
	/**
	 * The expanders start open. Each header click flips only its content holder between GONE and
	 * VISIBLE, and updateExpanderIndicators then redraws the icons.
	 */
	private boolean mPiechartExpanded = true, 
			mProgressbarExpanded = true, 
			mScorecardExpanded = true;
	private LinearLayout mScrollViewLayout;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * True between onPause and onResume. While it is set, tick skips polling for download info.
	 */
	private boolean mIsPaused;
    // title Video/PDF count
	private TextView mVideoHeaderSubtitleTv, 
			mPdfHeaderSubtitleTv;
	/**
	 * Most recent dialog built by any showAlert variant. The button handlers dismiss whichever
	 * dialog this field holds at the moment of the click.
	 */
	private AlertDialog mVideoAlert;
	/**
	 * Copied from the parent activity in onActivityCreated. renderVideos and renderPdfs use it to
	 * decide whether an empty section keeps a visible header with a "none" message.
	 */
	private boolean mIsSplitScreen;
    // Displays the Title, Status and Color for the PieChart currently selected data point
	private TextView mPiechartTitle;
	private TextView mPiechartStatus;

	/**
	 * Created in addPieChart. PiechartBridge.clicked posts to it because the WebView calls
	 * JavaScript interface methods on its own background thread, not the main thread.
	 */
	private Handler mPiechartHandler;
	private WebView mPiechartWebView;
	/**
	 * Set once displayDetail has rendered, and cleared in onPause. onResume invalidates the
	 * options menu only while it is false.
	 */
	private boolean mDisplayRefresh;
	/**
	 * The "progress" branch of userDataQueryresults compares this with zero to decide whether the
	 * progress section is shown. It is also used as the bar's total.
	 */
	private Integer mQuestionCount;

	/**
	 * Progress records keyed by node id. They are read for the progress bar, the single-root
	 * scorecard and each pie chart slice.
	 */
	private Map<String, Progress> mProgressMap;
	private ScorecardTree mScorecardTree;
	/**
	 * Scorecard resource saved by addScorecard. drawScorecards reads its root dataset keys and
	 * drawScorecardSummary reads its status labels.
	 */
	private PortalItemResourceNode mScorecardNode;
	private int mRecordingDownloadCount;
	private LiveQuery mResourceDownloadLiveQuery;
	private boolean mClassnotesExpanded;
	private List<PortalItemResourceNode> mResourceNodeChildren;
	private List<PortalItemOrderedDisplayComponent> mOrderedDisplayComponentListOfTests;
	private ListView listviewHelpdesk;
	private ListView listviewBookmarks;
	private ArrayAdapter<HelpdeskTickets> adapterHelpdesk;
	/**
	 * bookmarkedItems holds every bookmark from the model. filteredBookmarks holds only the active
	 * ones and is the very list adapterBookmarks renders, so it is refilled in place rather than
	 * replaced.
	 */
	private List<BookmarkedItem> bookmarkedItems;
	private List<BookmarkedItem> filteredBookmarks;
	private ArrayAdapter<BookmarkedItem> adapterBookmarks;
	private String mEncryptingFileTitle;
	private boolean mIsEncrypting;
	private double mEncryptionProgress;
	private boolean mIsCancelled;

	private CoordinatorLayout mCoordinatorLayout;

	private List<PortalItemResourceNode> mTestConfigList;
	private List<PortalItemResourceNode> mTestConfigurationList;

	private Map<String, MultiParentTest> mMultiParentTestMap;

	private List<PortalItemOrderedDisplayComponent> mOrderedDisplayComponentList;

	/**
	 * The DetailView callbacks below, such as displayDetail, databaseUpdated, showProgress and
	 * noInternet, are where this presenter's results are handled.
	 */
	@Inject
	DetailPresenter mDetailPresenter;

    /**
     * Called when fragment first created. Receives data via arguments
     * intent. Important values are detail type and the ID of the node that
     * this detail is displayed for
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the node id and content type from the arguments and builds the node from the
		// sitting's content database. A lookup failure is only logged and leaves
		// mCurrentDisplayedNode null, so onResume falls back to the parent activity's node.
		super.onCreate(savedInstanceState);

		// A retained instance is not recreated on configuration changes, so the node, detail
		// holder and maps survive rotation without being rebuilt from the arguments.
		setRetainInstance(true);
        // Get the node id, we want to render data for
		if (getArguments() != null) {
            if(getArguments().containsKey("NodeId")){
                // Get document by ID and build the node from it
                try {
                    Document document = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName()).getDocument(getArguments().getString("NodeId"));
                    IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
                    mCurrentDisplayedNode = new PortalItemBaseNode(document);

                    mDetailType = getArguments().getInt("contentType");
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
            }
		}
		// The map must exist before any render, because renderDetail clears it and
		// buildResourceLayout fills it.
		mDownloadMap = new HashMap<String, Integer>();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Refresh redraws the cached detail holder and fetches nothing. Before any detail exists, the
	 * item is still consumed but has no effect.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                if (mDetailHolder != null) {
                    renderDetail(mDetailHolder);
                }
                return true;
            default:
                return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set up the detail views
	 */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflates the detail layout, binds every section holder and header, and wires the
		// expander headers. It also creates the resource lists that renderDetail later clears,
		// starts the timer, and registers this fragment as the model's listener for downloads,
		// timestamps, helpdesk tickets, progress and bookmarks. The video view and its event
		// emitter are set before the base class's onCreateView runs.
		View detailLayout = inflater.inflate(R.layout.fragment_detail_view, null);
        baseVideoView = new CustomBaseVideoView(getContext());
        baseVideoView.setEventEmitter(Utils.eventEmitter);

        super.onCreateView(inflater, container, savedInstanceState);

        mCoordinatorLayout = (CoordinatorLayout) detailLayout.findViewById(R.id.coordinatorLayout);

		mVideoHeader = (TextView) detailLayout.findViewById(R.id.video_header_title);
		mVideoHolder = (LinearLayout) detailLayout.findViewById(R.id.video_holder);
		mPdfHeader = (TextView) detailLayout.findViewById(R.id.pdf_header_title);
		mPdfHolder = (LinearLayout) detailLayout.findViewById(R.id.pdf_holder);

		mQuestionHeaderLayout = (RelativeLayout) detailLayout.findViewById(R.id.question_header_layout);
		mQuestionHeader = (TextView) detailLayout.findViewById(R.id.question_header_title);
		mQuestionHolder = (LinearLayout) detailLayout.findViewById(R.id.question_holder);
		mQuestionText = (TextView) detailLayout.findViewById(R.id.question_text);

		mInformationHolder = (LinearLayout) detailLayout.findViewById(R.id.information_holder);
		mHelpdeskHolder = (LinearLayout) detailLayout.findViewById(R.id.helpdesk_holder);
		mBookmarkHolder = (LinearLayout) detailLayout.findViewById(R.id.bookmark_holder);
		mPiechartHolder = (LinearLayout) detailLayout.findViewById(R.id.piechart_holder);
		mPiechartContentHolder = (LinearLayout) detailLayout.findViewById(R.id.piechart_content_holder);
		mProgressBarHolder = (LinearLayout) detailLayout.findViewById(R.id.progressbar_holder);
		mProgressBarContentHolder = (LinearLayout) detailLayout.findViewById(R.id.progressbar_content_holder);
		mScorecardHolder = (LinearLayout) detailLayout.findViewById(R.id.scorecard_holder);
		mScorecardContentHolder = (LinearLayout) detailLayout.findViewById(R.id.scorecard_content_holder);
		mHurdleListContentHolder = (LinearLayout) detailLayout.findViewById(R.id.testlist_content_holder);
		mHurdleListHolder = (LinearLayout) detailLayout.findViewById(R.id.testlist_holder);

		mScrollViewLayout = (LinearLayout) detailLayout.findViewById(R.id.main_scrollview_child);

		mScrollViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// view has been drawn
			}
		});

		mVideoHeaderLayout = (RelativeLayout) detailLayout.findViewById(R.id.video_header_layout);
		mPdfHeaderLayout = (RelativeLayout) detailLayout.findViewById(R.id.pdf_header_layout);

		mLayoutInflater = inflater;

		// From here on, resourceDownloadStatusChanged and downloadUpdated are delivered to this
		// fragment by the download manager.
		IxvaVikApplication.getModel().getDownloadManager().setCallbackListener(this);
        // Set up list of non inline resources. These are resources rendered as a clickable item, that when clicked start the download
        // or if downloaded, open the file
		mNonInlineResourceURIs = new ArrayList<String>();
        // Set up list of displayed resources. If we have re-rendered the data, we don't want to keep anything this resource list
        // TODO - check to see if we still need this list, or can just make it from above
		mResourcesCurrentlyDisplayed = new ArrayList<PortalItemResourceNode>();
        // Set up list of all resources.
		mAllResources = new ArrayList<PortalItemResourceNode>();

		mSectionInformation = detailLayout.findViewById(R.id.information_holder);
		mSectionQuestionsHolder = (LinearLayout) detailLayout.findViewById(R.id.question_holder);

		// Timer
		setupTimer();

		// Each expander header toggles only its own content holder. Whether the outer holder is
		// visible is decided by the render and draw methods.
		mHeaderPiechart = (TextView) detailLayout.findViewById(R.id.piechart_expander_button_text);
		mHeaderPiechart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int visibility = mPiechartContentHolder.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
				mPiechartContentHolder.setVisibility(visibility);
				mPiechartExpanded = (visibility == View.VISIBLE);

				updateExpanderIndicators();
			}

		});

		mHeaderProgressbar = (TextView) detailLayout.findViewById(R.id.progressbar_expander_button_text);
		mHeaderProgressbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int visibility = mProgressBarContentHolder.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
				mProgressBarContentHolder.setVisibility(visibility);
				mProgressbarExpanded = (visibility == View.VISIBLE);

				updateExpanderIndicators();
			}

		});

		mHeaderScorecard = (TextView) detailLayout.findViewById(R.id.scorecard_expander_button_text);
		mHeaderScorecard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggle scorecard
				int visibility = mScorecardContentHolder.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
				mScorecardContentHolder.setVisibility(visibility);
				mScorecardExpanded = (visibility == View.VISIBLE);

				updateExpanderIndicators();
			}

		});

		mHeaderTestList = (TextView) detailLayout.findViewById(R.id.testlist_expander_button_text);
		mHeaderTestList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggle testlist
				int visibility = mHurdleListContentHolder.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
				mHurdleListContentHolder.setVisibility(visibility);
				mHurdleListExpanded = (visibility == View.VISIBLE);

				updateExpanderIndicators();
			}

		});

		mVideoHeaderSubtitleTv = (TextView) detailLayout.findViewById(R.id.video_header_subtitle);
		mPdfHeaderSubtitleTv = (TextView) detailLayout.findViewById(R.id.pdf_header_subtitle);
        // Listen for timestamp changes
		IxvaVikApplication.getModel().setTimestampDataChangedListener(this);
        // Listen for helpdesk ticket changes
		IxvaVikApplication.getModel().setHelpdeskDataChangedListener(this);
		IxvaVikApplication.getModel().setProgressDataChangedListener(this);
        //Listen for changes in bookmark data
		IxvaVikApplication.getModel().setBookmarksChangedListener(this);

		return detailLayout;
	}

	/**
	 * Stores the current node in the model and unregisters both receivers that onResume
	 * registered, so each receiver is registered exactly once per resume.
	 */
	@Override
	public void onPause() {

		mIsPaused = true;
		IxvaVikApplication.getModel().setCurrentNode(mCurrentDisplayedNode);
        if(getActivity()!=null){
            getActivity().unregisterReceiver(mDataChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
        }
        mDisplayRefresh = false;
		super.onPause();
	}

    /**
     * Stops the timer thread started from onCreateView. Because the instance is retained, this
     * runs only when the fragment is really destroyed.
     */
    @Override
    public void onDestroy() {

        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Registers the receivers, copies the encryption state from the model, and updates the
     * resource counts. It then reloads the detail: first for the node already held, next for the
     * parent activity's current node, and otherwise it only refreshes the resource views.
     */
    @Override
	public void onResume() {

		mIsPaused = false;
        // Register the broadcast receiver to receive status updates
        ContextCompat.registerReceiver(getActivity(), mDataChangeReceiver, new IntentFilter("DATA_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, new IntentFilter("BroadcastDetail"));
		mIsEncrypting = IxvaVikApplication.getModel().isIsEncrypting();
		mEncryptingFileTitle = IxvaVikApplication.getModel().getEncryptingFileTitle();
		mEncryptionProgress = IxvaVikApplication.getModel().getEncryptionProgress();

		super.onResume();

		if (getActivity() != null) {
			if (!mDisplayRefresh) {
				getActivity().invalidateOptionsMenu();
			}

			displayResourceCount();

			if (mCurrentDisplayedNode != null) {
                // Reload the detail for the current node
                updateResourceList(mCurrentDisplayedNode, mDetailType);
            } else if(getParentActivity().getCurrentlyDisplayedNode()!=null){
                // TODO - this could be cleaned up
                mCurrentDisplayedNode = getParentActivity().getCurrentlyDisplayedNode();
                mDetailType = getParentActivity().getCurrentDetailFilterType();
                updateResourceList(mCurrentDisplayedNode, mDetailType);
            }else{
                refreshResourceViews();
            }
		}
	}
	
	/**
	 * Fills the video and PDF subtitles from the parent activity's ResourceCounter. A zero count,
	 * or no parent activity or counter, hides a subtitle with INVISIBLE, so the header keeps its height.
	 */
	private void displayResourceCount() {
		
		if (getParentActivity() != null && getParentActivity().getResourceCount() != null) {
			ResourceCounter resourceCount = getParentActivity().getResourceCount();
			
			if (resourceCount.videos > 0) {
				mVideoHeaderSubtitleTv.setVisibility(View.VISIBLE);
				mVideoHeaderSubtitleTv.setText(getString(R.string.subsection_amount, resourceCount.videos));
			} else {
				mVideoHeaderSubtitleTv.setVisibility(View.INVISIBLE);
			}
	
			if (resourceCount.pdfs > 0) {
				mPdfHeaderSubtitleTv.setVisibility(View.VISIBLE);
				mPdfHeaderSubtitleTv.setText(getString(R.string.subsection_amount, resourceCount.pdfs));
			} else {
				mPdfHeaderSubtitleTv.setVisibility(View.INVISIBLE);
			}
		} else {
			mVideoHeaderSubtitleTv.setVisibility(View.INVISIBLE);
			mPdfHeaderSubtitleTv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Supplies the module list for injection: a single DetailModule built with this fragment.
	 */
	@Override
	protected List<Object> getModules() {
		return Arrays.asList (
				(Object)new DetailModule(this)
		);
	}

    /**
     * Set up if we are in split screen mode so we can set up the headers correctly
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Needs an attached activity because it asks the parent whether two panes are shown. The
		// result is kept for the render methods that run later.
		mIsSplitScreen = getParentActivity().isTwoScreen();
		
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Capitalises the first letter of each whitespace-separated word, lower-cases the rest, and
	 * appends submenu_plural_ending. For example, "FINANCIAL reporting" becomes "Financial
	 * Reporting" followed by that ending. A null input returns the submenu string. Input whose
	 * first token is empty, such as "" or " abc", returns an empty string because the whole block
	 * is skipped.
	 */
	private String toTitleCase(String text) {
		if (text == null) {
			return getString(R.string.submenu);
		}

		String[] sourceItems = text.toString().split("\\s+");
		StringBuilder itemsTOCuppercase = new StringBuilder();

		if (sourceItems[0].length() > 0) {
			itemsTOCuppercase.append(Character.toUpperCase(sourceItems[0].charAt(0))
					+ sourceItems[0].subSequence(1, sourceItems[0].length()).toString().toLowerCase());

			for (int index = 1; index < sourceItems.length; index++) {
				itemsTOCuppercase.append(" ");
				itemsTOCuppercase.append(Character.toUpperCase(sourceItems[index].charAt(0))
						+ sourceItems[index].subSequence(1, sourceItems[index].length()).toString().toLowerCase());
			}

			itemsTOCuppercase.append(getString(R.string.submenu_plural_ending));
		}

		return itemsTOCuppercase.toString();
	}

	/**
	 * Sets the right-hand drawable of each section header from its expanded flag: the close icon
	 * when expanded and the open icon when collapsed.
	 */
	private void updateExpanderIndicators() {

		int res = mQuestionsExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light;
		Drawable icon = getResources().getDrawable(res);

		if (mHeaderQuestions != null) {
			mHeaderQuestions.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		}

		res = mPiechartExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light;
		icon = getResources().getDrawable(res);
		mHeaderPiechart.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

		res = mProgressbarExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light;
		icon = getResources().getDrawable(res);

		mHeaderProgressbar.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

		res = mScorecardExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light;
		icon = getResources().getDrawable(res);

		mHeaderScorecard.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		res = mHurdleListExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light;
		icon = getResources().getDrawable(res);

		mHeaderTestList.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
	}

	/**
	 * @param v The filter button that was clicked
	 */
	protected void filterClicked(View v) {
		// Marks only the clicked filter button as selected, then filters by it. When v is one of
		// the two buttons, exactly one of them ends up selected.
		mButtonClassnotes.setSelected(v.equals(mButtonClassnotes));
		mButtonVideos.setSelected(v.equals(mButtonVideos));
		applyFilter(v);
	}

	/**
	 * Re-applies whichever filter button is selected. With neither button selected, nothing
	 * changes.
	 */
	private void applyFilter() {
		if (mButtonClassnotes.isSelected()) {
			applyFilter(mButtonClassnotes);
		} else if (mButtonVideos.isSelected()) {
			applyFilter(mButtonVideos);
		}
	}

    /**
     *
     * @param parentID The ID of the parent node
     * @return True if the node has ODC of type 'tests'
     */
    private boolean containsTestsODC(String parentID){
        // Returns true when a component whose first parent id equals parentID has the ODC type
        // "tests". Parent ids after the first in a component's list are never compared.
        for(PortalItemOrderedDisplayComponent component : mOrderedDisplayComponentList){
            if(component.getParent_IDs().get(0).equals(parentID)){
                if(component.getODC_type().equals("tests"))
                    return true;
            }
        }
        return false;
    }

    /**
     *
     * @param parentID The ID of the parent node
     * @return true if the node has ODC of type list of tests
     */
    private boolean containsListTestsODC(String parentID){
        // Same search as containsTestsODC over mOrderedDisplayComponentList, but for the type
        // "list_of_tests".
        for(PortalItemOrderedDisplayComponent component : mOrderedDisplayComponentList){
            if(component.getParent_IDs().get(0).equals(parentID)){
                if(component.getODC_type().equals("list_of_tests"))
                    return true;
            }
        }
        return false;
    }

    /**
     *
     * @param parentID The ID of the parent we want to get a ODC of type list_of_tests for
     * @return The ordered display component
     */
    private PortalItemOrderedDisplayComponent fetchListTestsODC(String parentID){
        // Searches mOrderedDisplayComponentListOfTests, which is a different list from the one the
        // two checks above use. Returns the first match, or null.
        for(PortalItemOrderedDisplayComponent component : mOrderedDisplayComponentListOfTests){
            if(component.getParent_IDs().get(0).equals(parentID)){
                if(component.getODC_type().equals("list_of_tests"))
                    return component;
            }
        }
        return null;
    }

    /**
     *
     * @param testType The test type we want to get Test Configurations for
     * @return a list of test configurations that match the test type param
     */
    private List<PortalItemResourceNode> getTCsOfType(String testType){
        // Filters mTestConfigList by an exact, case-sensitive test type match and keeps the list
        // order.
        List<PortalItemResourceNode> listTCs = new ArrayList<PortalItemResourceNode>();
        for (PortalItemResourceNode tc : mTestConfigList) {
            if (tc.getTest_type().equals(testType)) {
                listTCs.add(tc);
            }
        }
        return listTCs;
    }

	/**
	 * @param testType The test type we want to get Test Configurations for
	 * @param tcLits The test configurations to search through
	 * @return a list of test configurations that match the test type param
	 */
	private List<PortalItemResourceNode> getTCsOfType(String testType, Set<PortalItemResourceNode> tcLits){
		// Same filter over a set passed in by the caller. The result follows the set's iteration
		// order.
		List<PortalItemResourceNode> listTCs = new ArrayList<PortalItemResourceNode>();
		for (PortalItemResourceNode tc : tcLits) {
			if (tc.getTest_type().equals(testType)) {
				listTCs.add(tc);
			}
		}
		return listTCs;
	}

	/**
	 *
	 * @param view The button that the user clicked
	 */
	private void applyFilter(View view) {
		// Rebuilds mResourcesCurrentlyDisplayed from the resource children. The class notes button
		// keeps "pdf" resources and the videos button keeps "recording" resources. Any other view
		// maps to 0 and keeps nothing. When mResourceNodeChildren is null, the list is only
		// cleared.
		mResourcesCurrentlyDisplayed.clear();
		int recordingType;

		if (view.equals(mButtonClassnotes)) {
			recordingType = TYPE_PDF;
		} else if (view.equals(mButtonVideos)) {
			recordingType = TYPE_VIDEO;
		} else {
			recordingType = 0;
		}
		PortalItemResourceNode resource;
		String resourceType;
		if(mResourceNodeChildren!=null){
			for (int i = 0, size = mResourceNodeChildren.size(); i < size; i++) {
				resource = mResourceNodeChildren.get(i);
				resourceType = resource.getResource_type();
				if ((resourceType.equals("pdf") && recordingType == TYPE_PDF) ||
                        (resourceType.equals("recording") && recordingType == TYPE_VIDEO)) {
					mResourcesCurrentlyDisplayed.add(resource);
				}
			}
			updateFakeList(recordingType, true);
		}
	}

    /**
     *
     * @param recordingType The type that we are displaying(PDF's or Videos)
     * @param updateData Whether the data was updated
     */
    private void updateFakeList(int recordingType, boolean updateData) {
        // Only reads the size of the displayed list; both arguments are ignored.
        mResourcesCurrentlyDisplayed.size();
    }

    /**
     *
     * @param recordingType Which type resources to display text for(PDF's or Video's)
     * @return TextView representing empty
     */
    private View getEmptyListTextView(int recordingType) {
        // Fills the empty-list string with "pdfs" for TYPE_PDF, or "videos" otherwise, plus the
        // node title. mCurrentDisplayedNode must already be set.
        TextView view = (TextView) mLayoutInflater.inflate(R.layout.layout_empty_list_indicator, null);
        view.setText(String.format(
                getResources().getString(R.string.no_videos_and_classnotes),
                recordingType == TYPE_PDF ? "pdfs" : "videos",
                mCurrentDisplayedNode.getTitle()
        ));
        return view;
    }

    /**
     * Schedule the periodic timer task
     */
    private void setupTimer() {
        // Schedules a task every 1000 ms after a first delay of 1000 ms, and the task's run body
        // is empty. A Timer from an earlier view of this retained fragment is cancelled first;
        // the Timer thread keeps running until onDestroy cancels it.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {}
        };

        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Update the list of files downloading
     */
    protected void tick() {
        // Polls download info only while the fragment is not paused.
        if (!mIsPaused) {
            getDownloadInfo();
        }
    }

	/**
	 * Records the node and type, sets the model's current parent node, and asks the presenter to
	 * fetch the detail from the sitting's content and user-data databases. The rendered result
	 * comes back through displayDetail, but the action bar title is set right away.
	 */
	public void updateResourceList(PortalItemBaseNode node, int detailType) {
		mCurrentDisplayedNode = node;
		mDetailType = detailType;
		// Set current parent node
		IxvaVikApplication.getModel().setCurrentParentNode(node);
		mDetailPresenter.fetchDetail(
				IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName(),
				IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name(),
				node,
				mIsSplitScreen,
				detailType);
		// Display title
		if (getParentActivity() != null) {
			getParentActivity().getSupportActionBar().setTitle(getTitle(node));
		}
	}

	/**
	 * Prefixes the short description when there is one. For example, short description "SS3" and
	 * title "Ethics" give "SS3 - Ethics".
	 */
	private String getTitle(PortalItemBaseNode node) {
		if (node.getShort_description()==null){
			return node.getTitle();
		}else {
			return node.getShort_description() + " - " + node.getTitle();
		}
	}

	/**
	 * Builds a draft quiz for the current node from the given questions. The test configuration's
	 * title goes in as test_configuration_id and its id is set separately. The quiz is handed to
	 * the model with this fragment as the DbWriteListener, so docWritten receives the written
	 * quiz.
	 */
	private void startTest(String quizType, String quizTitle, ArrayList<Question> questions, PortalItemResourceNode resourceNode) {
		String datetime = Utils.getNowAsString();
		String parentId = mCurrentDisplayedNode.getErpID();
		String test_configuration_id = resourceNode.getTitle();
		PortalItemQuizData quiz = new PortalItemQuizData(questions, test_configuration_id, quizTitle, datetime, "draft", quizType, 0, "Android", parentId, "structural_node", null, "random", "0");
		quiz.setTest_configurationID(resourceNode.getId());

        Utils.generateCouchID();

        IxvaVikApplication.getModel().notifyQuizDataChangedLocally(quiz, true, this);
	}

    private void sendToAnalytics(PortalItemBaseNode node){
        //pattern PortalName, NodeTitle, ScreenName
        if(node instanceof PortalItemResourceNode){
            // Resource nodes are tracked by resource type: "pdf" and "recording" with their title,
            // "helpdesks" and "bookmarks" without one, and any other type not at all. Other nodes
            // are tracked as a plain node, or as a menu when they have a menu type.
            PortalItemResourceNode resourceNode = (PortalItemResourceNode) node;
            String type = resourceNode.getResource_type();
            if(type.equals("pdf")){
                Utils.trackWithPortalName(getActivity(), resourceNode.getTitle(), getString(R.string.ga_screen_name_pdf), null);
            }else if(type.equals("recording")){
                Utils.trackWithPortalName(getActivity(), resourceNode.getTitle(), getString(R.string.ga_screen_name_recording), null);
            }else if(type.equals("helpdesks")){
                Utils.trackWithPortalName(getActivity(), null, getString(R.string.ga_screen_name_helpdesks), null);
            }else if(type.equals("bookmarks")){
                Utils.trackWithPortalName(getActivity(), null, getString(R.string.ga_screen_name_question_bookmarked), null);
            }

        }else{
            if(node.getMenu_type()==null){
                Utils.trackWithPortalName(getActivity(), node.getTitle(), getString(R.string.ga_screen_name_node), null);
            }else{
                // it's a menu
                Utils.trackWithPortalName(getActivity(), node.getTitle(), getString(R.string.ga_screen_name_menu), null);
            }

        }
    }

	/**
	 * Create and add web view to the detail layout
	 */
	private void addWebItem(DetailListItem item) {

		// Adds a web view for one HTML item to the information section. The content is loaded from
		// the resource URL when the access type is "direct", or through Utils.loadAttachment when
		// it is "attached". Any other access type, or a null direct URL, leaves the view empty.
		WebView webview = (WebView) mLayoutInflater.inflate(R.layout.layout_web_view, null);

		webview.setWebViewClient(new WebViewClient() {

            /**
             * Called when user taps on a url in webview
             *
             * @param view The webview
             * @param url  The url being tapped
             * @return true if the link was handled as an e-mail link, false otherwise
             */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// A mailto link opens a send chooser addressed to the parsed recipient and reloads
				// the page. It returns true so the web view does not follow the link itself.
				if (url.startsWith(MAILTO)) {
					MailTo mt = MailTo.parse(url);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType(MESSAGE_RFC822);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
					startActivity(Intent.createChooser(emailIntent, getParentActivity().getString(R.string.send_email)));
					view.reload();

					return true;
				}

				// Not a mailto: link, load url
				view.loadUrl(url);

				return false;
			}

            /**
             * Callback called on resource load of webview. Deep links open the linked node.
             *
             * @param view The webview
             * @param url  The url being loaded
             */
			@Override
			public void onLoadResource(WebView view, String url) {

				if (url.startsWith(DEEP_LINKING_SCHEMA)) {
					String uuid = url.replace(DEEP_LINKING_SCHEMA, "");
					getParentActivity().setCurrentNode(uuid, false);
				}
			}

		});

		mInformationHolder.addView(webview);

		if ("direct".equals(item.getResource1().getResource_access_type())) {
			String url = item.getResource1().getResource_url();
			if (url != null) {
				webview.loadUrl(url);
			}
		} else if ("attached".equals(item.getResource1().getResource_access_type())) {
			if(getActivity()!=null){
                Utils.loadAttachment(webview, getActivity(), item.getResource1(), null, null);
            }
		}
	}

    /**
     * Add information text to the UI
     * @param item DetailListItem(What appears in the list)
     */
	private void addTextView(DetailListItem item) {
		
		// Renders the resource text as HTML into a title item and appends it after any items
		// already in the information section.
		View view = mLayoutInflater.inflate(R.layout.layout_resource_title_item, null);
		((TextView) view.findViewById(R.id.resource_description)).setText(Html.fromHtml(item.getResource1().getResource_text()));
				
		mInformationHolder.addView(view);
	}

    /**
     * Add Piechart to the UI (only applies for node that has piecharts as child)
     * This piechart has a nodal overview of nodes and their completion percentage.
     * @param node The node we are rendering data for
     */
	private void addPieChart(PortalItemResourceNode node) {

		// Replaces the chart content with a fresh layout whose web view loads the bundled
		// piechart.html with JavaScript enabled once the user's progress is read (the "piechart"
		// result). The page reaches this node's PiechartBridge under the name "Android": it calls
		// getData for the slice data and clicked when a slice is tapped.
		mPiechartContentHolder.removeAllViews();

		View layout = mLayoutInflater.inflate(R.layout.layout_piechart, null);

		// Add the brand new layout to the holder
		mPiechartHolder.setVisibility(View.VISIBLE);
		mPiechartContentHolder.addView(layout);

		mPiechartWebView = (WebView) layout.findViewById(R.id.piechart_webview);

		mPiechartWebView.getSettings().setJavaScriptEnabled(true);

        // addJavascriptInterface(Object object, String name)
        // object is The class we set to handle the callback functions
        // name is the property to access the object. In JS its named Android

		mPiechartWebView.addJavascriptInterface(new PiechartBridge(node), "Android");
        // Receive user data query results here
		IxvaVikApplication.getModel().setUserDataQueryResultListener(this);
		IxvaVikApplication.getModel().queryUserData("piechart");
		
		// Created on the thread running addPieChart, so the bridge's clicked can post text updates
		// back to that thread.
		mPiechartHandler = new Handler();

		mPiechartTitle = (TextView) layout.findViewById(R.id.piechart_title);
		mPiechartStatus = (TextView) layout.findViewById(R.id.piechart_status);

	}

    /**
     * Add Progressbar to the UI. Only applies to nodes that have a child node or children of type
	 * progressbar. There is only ever one progressbar in the UI.
     * This progressbar displays the user score as a percentage
     * @param node The progressbar resource
     */
	private void addProgressBar(PortalItemResourceNode node) {

		// Registers this fragment for user-data results, then reads the progress documents
		// (user_data_progress/resource_progress), which come back as "progress".
        // Receive user data query results here
		IxvaVikApplication.getModel().setUserDataQueryResultListener(this);

		IxvaVikApplication.getModel().queryUserData("progress");
	}

    /**
     * Add Scorecard to the UI.
     * @param node The scorecard resource
     */
	private void addScorecard(PortalItemResourceNode node) {
		// Saves the scorecard node, then starts a chain of user-data queries: the progress
		// documents (user_data_progress/resource_progress) come back as "scorecard", which builds
		// the scorecard tree and calls testRequest; its tests come back as "test", which draws the
		// scorecards.
		mScorecardNode = node;

        // Receive user data query results here
		IxvaVikApplication.getModel().setUserDataQueryResultListener(this);

		IxvaVikApplication.getModel().queryUserData("scorecard");

	}

	/**
	 * Registers for user-data results and reads the user's tests (quiz_data/resource_quizzes) for
	 * the scorecards; they come back as "test", which makes userDataQueryresults draw the
	 * scorecards.
	 */
	private void testRequest() {
		// Receive user data query results here
		IxvaVikApplication.getModel().setUserDataQueryResultListener(this);

		IxvaVikApplication.getModel().queryUserData("test");
	}
    
    /**
     * Dispatches on the result name. "helpdesk" and "bookmarks" build a list into their holder,
     * "progress" draws the question progress bar, "piechart" loads the chart page, "scorecard"
     * builds the scorecard tree and moves on to testRequest, and "test" draws the scorecards. Any
     * other name does nothing.
     */
    @Override
    public void userDataQueryresults(String results) {

        // Results of a query can arrive after the fragment has left its activity
        if (getActivity() == null) {
            return;
        }

        if(results.equals("helpdesk")) {
			// The adapter is built over its own getHelpdeskTickets call, while getView reads rows
			// from this local list. The sort below reorders this local list.
			final List<HelpdeskTickets> helpdeskTickets = IxvaVikApplication.getModel().getHelpdeskTickets();
			View helpdesktable = mLayoutInflater.inflate(R.layout.layout_resource_helpdesk_holder, null);

            // Get listview created in xml, and create an adapter for it
            listviewHelpdesk = (ListView) helpdesktable.findViewById(R.id.listView_helpdesk);
			Button buttonSubmitQuery = (Button)helpdesktable.findViewById(R.id.buttonSubmitQuery);

				adapterHelpdesk = new ArrayAdapter<HelpdeskTickets>(getActivity(), R.layout.layout_helpdesk_item,IxvaVikApplication.getModel().getHelpdeskTickets() ) {

                // Scratch field reused by every getView call; it carries nothing from one row to
                // the next.
                View viewHelpdesk;
                @Override
                public View getView(int position, View view, ViewGroup parent) {

                    viewHelpdesk = view;
                    if (viewHelpdesk == null) {
                        viewHelpdesk = getActivity().getLayoutInflater().inflate(R.layout.layout_helpdesk_item, parent, false);

					}
					HelpdeskTickets helpticket = helpdeskTickets.get(position);
					// The document id is written into the row so that the item click handler can
					// read it back.
					TextView id = (TextView)viewHelpdesk.findViewById(R.id.textViewDocId);
					id.setText(helpticket.getId());
					TextView ticketNo = (TextView)viewHelpdesk.findViewById(R.id.textViewTicketNo);
					// The ticket number is shown only when it is present and positive. Otherwise
					// the field is blanked so a reused row does not keep an older number.
					if(helpticket.getTicket_no() != null && helpticket.getTicket_no() > 0) {
						ticketNo.setText(helpticket.getTicket_no().toString());
					}
					else
					{
						ticketNo.setText("");
					}

					TextView dateandTime = (TextView) viewHelpdesk.findViewById(R.id.textViewDateTime);
					dateandTime.setText(Utils.getNiceDateString(helpticket.getDate_created()));
					TextView summary = (TextView) viewHelpdesk.findViewById(R.id.textViewSummary);
					summary.setText(helpticket.getSummary());
					TextView query = (TextView) viewHelpdesk.findViewById(R.id.textViewQuery);
					query.setText(helpticket.getQuery());

                    return viewHelpdesk;
                }
            };

			try {

				listviewHelpdesk.setAdapter(adapterHelpdesk);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Both dates are formatted with getNiceDateString and parsed back with this pattern,
			// then Utils.compareTwoDates decides the order. The sort runs after the adapter is
			// set, and notifyDataSetChanged below redraws the rows in the new order.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Collections.sort(helpdeskTickets, new Comparator<HelpdeskTickets>() {
				@Override
				public int compare(HelpdeskTickets t1, HelpdeskTickets t2) {
					String date1 = t1.getDate_created();
					String date2 = t2.getDate_created();
					final Date dateTime1 = Utils.convertToDate(Utils.getNiceDateString(date1), sdf);
					final Date dateTime2 = Utils.convertToDate(Utils.getNiceDateString(date2), sdf);

					return Utils.compareTwoDates(dateTime1, dateTime2);
				}

			});

			// Logs each ticket's raw date, its display form and the parsed Date, in sorted order.
			for (HelpdeskTickets helpT : helpdeskTickets) {
				Log.d("list",
						helpT.getDate_created() + " " + Utils.getNiceDateString(helpT.getDate_created()) + " " + Utils.convertToDate(Utils.getNiceDateString(helpT.getDate_created()), sdf));
			}

			adapterHelpdesk.notifyDataSetChanged();
			// On phones, the list view's height is set from its children after the data change.
			if (!Config.isTablet()) {
				Utils.setListViewHeightBasedOnChildren(listviewHelpdesk);
			}

            // Add the table to the helpdesk holder view
            mHelpdeskHolder.addView(helpdesktable);

            // Set a listener for the list item
        	listviewHelpdesk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView,int position, long rowId) {
                // The document id comes from the clicked row's text, not from the adapter. With no
                // row view it stays empty, and HelpdeskActivity receives an empty DOCID.
                String docID = "";

                    //textViewDocId
                    if (itemView != null) {
                        TextView id = (TextView) itemView.findViewById(R.id.textViewDocId);
                        docID = id.getText().toString();
                    }
                    Intent helpdeskIntent = new Intent(getActivity(), HelpdeskActivity.class);
					helpdeskIntent.putExtra("DOCID", docID);
					startActivity(helpdeskIntent);
            }
            });
			buttonSubmitQuery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent ticketIntent = new Intent(getActivity(), HelpdeskTicketSubmitQueryActivity.class);
						startActivity(ticketIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

			}
        else if(results.equals("bookmarks")){
            // Reads bookmarkedItems, which addBookmarkView and bookmarksDataChangedLocally assign
            // from the model, and shows only the active bookmarks.
            View view = mLayoutInflater.inflate(R.layout.layout_resource_bookmarks_holder, null);

            // Get listview created in xml, and create an adapter for it
            listviewBookmarks = (ListView) view.findViewById(R.id.listView_bookmarks);

            filteredBookmarks = new ArrayList<>();
            for(BookmarkedItem item : bookmarkedItems){
                if(item.getActive()){
                    filteredBookmarks.add(item);
                }
            }

            adapterBookmarks = new ArrayAdapter<BookmarkedItem>(getActivity(), R.layout.layout_bookmarks_item, filteredBookmarks) {

                View viewBookmark;

                @Override
                public View getView(int position, View v, ViewGroup parent) {

                    BookmarkedItem bookmark = filteredBookmarks.get(position);

					viewBookmark = v;
                    if (viewBookmark == null) {
                        viewBookmark = getActivity().getLayoutInflater().inflate(R.layout.layout_bookmarks_item, parent, false);
                    }
                    TextView tvItemID = (TextView)viewBookmark.findViewById(R.id.textViewItemId);
                    tvItemID.setText(bookmark.getItem_id());


					// Locate the item in the model, set it to a question object, get its title
					Object itemObject = IxvaVikApplication.getModel().getQuestionFromID(bookmark.getItem_id());
					// Look at the type of question object, than get its title
					TextView tvQuestionTitle = (TextView) viewBookmark.findViewById(R.id.textViewQuestionTitle);
					// Only fill-in-the-blank and multiple-choice questions supply a title here.
					// For any other object, the title view is not set.
					if (itemObject instanceof PortalItemFillBlanksQuestion){
						tvQuestionTitle.setText(((PortalItemFillBlanksQuestion)itemObject).getTitle());
					} else if (itemObject instanceof PortalItemMultipleChoiceQuestion){
						tvQuestionTitle.setText(((PortalItemMultipleChoiceQuestion)itemObject).getTitle());
					}

                    return viewBookmark;
                }

            };

            try {
                listviewBookmarks.setAdapter(adapterBookmarks);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same date parsing and comparison as the helpdesk sort. filteredBookmarks is the
            // adapter's own list, so sorting it in place reorders the rows.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Collections.sort(filteredBookmarks, new Comparator<BookmarkedItem>() {
                @Override
                public int compare(BookmarkedItem t1, BookmarkedItem t2) {
                    String date1 = t1.getDate();
                    String date2 = t2.getDate();
                    final Date dateTime1 = Utils.convertToDate(Utils.getNiceDateString(date1), sdf);
                    final Date dateTime2 = Utils.convertToDate(Utils.getNiceDateString(date2), sdf);

                    return Utils.compareTwoDates(dateTime1, dateTime2);
                }

            });

            for (BookmarkedItem item : filteredBookmarks) {
                Log.d("list",
                        item.getDate() + " " + Utils.getNiceDateString(item.getDate()) + " " + Utils.convertToDate(Utils.getNiceDateString(item.getDate()), sdf));
            }
            adapterBookmarks.notifyDataSetChanged();
            if (!Config.isTablet()) {
                Utils.setListViewHeightBasedOnChildren(listviewBookmarks);
            }

            // Add the table to the bookmark holder view
            mBookmarkHolder.addView(view);

            listviewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView,
					int position, long rowId) {
            	// The question id is read from the row, stored as the model's selected bookmarked
            	// question, and passed as QUESTIONID to BookmarkDetailsActivity.
            	if (itemView != null) {
            		TextView tvId = (TextView) itemView.findViewById(R.id.textViewItemId);
            		String docId = tvId.getText().toString();
					IxvaVikApplication.getModel().setCurrSelectedBookmarkedQuestion(docId);

            		Intent intentQuestions = new Intent(getActivity(), BookmarkDetailsActivity.class);
					intentQuestions.putExtra("QUESTIONID", docId);
					getActivity().startActivity(intentQuestions);
				}

			}
            });
        }


		else if(results.equals("progress")){

			// A positive mQuestionCount shows the section and draws a bar from this node's
			// Progress, with mQuestionCount as the total. Zero hides the section. When there is no
			// Progress entry, the holder is shown with no bar.
			mProgressMap = IxvaVikApplication.getModel().getProgressMap();
			if (mQuestionCount > 0) {
				// Set up the layout if its not there already
				mProgressBarHolder.setVisibility(View.VISIBLE);

				mProgressBarContentHolder.removeAllViews();
				// Retrieve the progress object for this node from the map
				Progress progress = mProgressMap.get(mCurrentDisplayedNode.getId());
				if(progress!=null){

					drawProgressBar(progress.getCorrect_answers(), progress.getAnswered_questions(), mQuestionCount, mProgressBarContentHolder);
				}
			} else {
				// There are no questions for this node, so we don't need a progress node
				mProgressBarHolder.setVisibility(View.GONE);
			}
		}else if(results.equals("piechart")){
			// Progress is read, so the page can ask the bridge for its slices
			mProgressMap = IxvaVikApplication.getModel().getProgressMap();
			mPiechartWebView.loadUrl("file:///android_asset/piechart.html");
		}else if(results.equals("scorecard")){
			// Progress is read: build the scorecards of the root dataset keys from it
			mProgressMap = IxvaVikApplication.getModel().getProgressMap();
			mRootDatasetTree = IxvaVikApplication.getModel().getTree();
			mScorecardTree = new ScorecardTree(mProgressMap, IxvaVikApplication.getModel().getDataMap(), mRootDatasetTree);
			mScorecardTree.populateTree(mScorecardNode);
			IxvaVikApplication.getModel().setScorecardTree(mScorecardTree);
			testRequest();

		}else if(results.equals("test")){
			// Quiz data is ready, so draw the scorecards
			drawScorecards();

		}

    }

	/**
	 *
	 * @param list list to search through
	 * @param parentID The Id of the parent we are searching for
	 * @return The progress object
	 */
	private Progress findProgress(List<Progress> list, String parentID) {

		// Linear search that returns the first record whose parent id equals parentID, or null
		// when none matches.
		for(Progress progress : list){
			if(progress.getParent_id().equals(parentID)){
				return progress;
			}
		}
		return null;
	}

    /**
     * Gets node bookmarks
     * @param node The bookmarks resource
     */
    private void addBookmarkView(PortalItemResourceNode node) {
        // Registers for user-data results and builds the bookmarks list straight away through the
        // "bookmarks" case, from the model's bookmarks.
        bookmarkedItems = IxvaVikApplication.getModel().getBookmarkedItems();
        getString(R.string.database_design_document_user_data_bookmark);
        getString(R.string.database_view_resource_bookmark);
        // Receive user data query results here
        IxvaVikApplication.getModel().setUserDataQueryResultListener(this);

        userDataQueryresults("bookmarks");
    }

	/**
	 * Gets node helpdesks
	 * @param node The helpdesk resource
	 */
	private void addHelpdeskView(PortalItemResourceNode node) {
		// Each call adds another table to the helpdesk holder. renderDetail empties that holder
		// first, so a re-render does not stack copies.
		getString(R.string.database_design_document_user_data_helpdesk_tickets);
		getString(R.string.database_view_resource_helpdesk_tickets);
		// Receive user data query results here
		IxvaVikApplication.getModel().setUserDataQueryResultListener(this);

		userDataQueryresults("helpdesk");
	}

	private ArrayList<PortalItemResourceNode> mAllResources;

	/**
	 * Filter codes used by applyFilter and getEmptyListTextView. The value 0 means no filter and
	 * matches no resource.
	 */
	private static final int TYPE_VIDEO = 2;
	private static final int TYPE_PDF = 1;

	private List<PortalItemBaseNode> mMenuStructuralChildNodes;

	private List<PortalItemMultipleChoiceQuestion> mQuestionNodeChildren;

	/**
	 * Row index of a PDF to open once it is loaded, or -1 for none. It is set when an unloaded PDF
	 * row is tapped, and reset by getNonInlineResourceButton and renderDetail.
	 */
	protected int mPDFToOpenAutomatically = -1;

	/**
	 * Custom layout for a non inline resource. Each item has:
	 * - title
	 * - last viewed text
	 * - download button
	 * For recordings there is also a play button
	 *
	 * @param item Position of the resource in the displayed list
	 * @param convertView View to reuse, or null
	 * @return The resource view
	 */
	public View getNonInlineResourceButton(final int item, ResourceView convertView) {
		// Binds the row for the resource at position item in mResourcesCurrentlyDisplayed, reusing
		// convertView when one is given. A recording gets a play button that checks
		// Utils.isAllowedToConnect and then plays either the secure or the plain stream. Other
		// types hide that button.
		final PortalItemResourceNode portalItemResourceNode = mResourcesCurrentlyDisplayed.get(item);

        if (convertView == null) {
            convertView = (ResourceView) mLayoutInflater.inflate(R.layout.layout_download_list_item, null);
        }
		convertView.setResourceType(portalItemResourceNode.getResource_type());
		convertView.setPortalItemResourceDownloadable(portalItemResourceNode);
		portalItemResourceNode.getResource_url();
		final String type = portalItemResourceNode.getResource_type();

		final String title = portalItemResourceNode.getTitle();
		final ImageView imvItemtype = (ImageView) convertView.findViewById(R.id.download_item_type);
		final TextView tvPlayOrOpen = (TextView) convertView.findViewById(R.id.open_or_play);

		boolean downloadable;
		boolean status;
		if (type.equals("recording")) {
			imvItemtype.setImageResource(R.drawable.indicator_video);
            tvPlayOrOpen.setClickable(true);
            tvPlayOrOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type.equals("recording")) {
                        if (Utils.isAllowedToConnect(getActivity())) {
                            if (portalItemResourceNode.hasSecureURL()) {
                                playSecureContent(portalItemResourceNode);
                            } else {
                                playVideo(portalItemResourceNode);
                            }
                        } else {
                            Toast.makeText(getActivity(), "Cannot play - WiFi-only selected",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            setTopDrawable(tvPlayOrOpen, R.drawable.ic_media_play);
		} else {
            imvItemtype.setImageResource(R.drawable.ic_menu_paste_holo_dark);
            tvPlayOrOpen.setVisibility(View.GONE);
		}
		// Status needed by onClickItem below
		downloadable = portalItemResourceNode.isDownloadable() && !portalItemResourceNode.hasSecureURL();
		status = getStatus(portalItemResourceNode.getId()) == DownloadManager.STATUS_SUCCESSFUL;

		String userdata;
		// The last-viewed text comes from the model's timestamp for this resource. It falls back
		// to never_viewed when there is no timestamp or no access date.
		PortalItemResourceTimestamp resourceTimestamp = IxvaVikApplication.getModel().getTimestampItem(portalItemResourceNode.getId());
		if (resourceTimestamp != null) {
            String lastAccessDate = resourceTimestamp.getLast_access_date();
            userdata = lastAccessDate != null
                    ? String.format((getResources().getString(R.string.last_viewed)), Utils.getNiceDateString(lastAccessDate))
                    : getParentActivity().getString(R.string.never_viewed);
		} else {
			userdata = getParentActivity().getString(R.string.never_viewed);
		}
			
		((TextView) convertView.findViewById(R.id.download_name)).setText(title);
		((TextView) convertView.findViewById(R.id.download_timestamp)).setText(userdata);

		TextView tvDownload = (TextView) convertView.findViewById(R.id.download_percentage);
		tvDownload.setEnabled(downloadable);
		// The status is captured when the row is bound, so a click acts on that state until the
		// row is bound again.
		final boolean pdfIsLoaded = status;
		tvDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resourceClicked(portalItemResourceNode);
			}
		});

		// Deferred open: once a tap on an unloaded PDF has stored this row's index, the first
		// rebind that finds status 8 opens the PDF and clears the index.
		if (status && mPDFToOpenAutomatically == item) {
			mPDFToOpenAutomatically = -1;
			openPDF(portalItemResourceNode);
		}
		if (type.equals("pdf")) {
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (pdfIsLoaded) {
						openPDF(portalItemResourceNode);
						} else {
						mPDFToOpenAutomatically = item;
						resourceClicked(portalItemResourceNode);
					}

				}
			});

		}

		return convertView;
	}

    /**
     *
     * @param view TextView we want to set compounds on
     * @param drawable The drawable to show
     */
	private void setTopDrawable(TextView view, int drawable) {
		// Places the drawable above the text with its intrinsic size and clears the other three
		// sides.
		view.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(drawable), null, null);
	}

	/**
	 * Checks if download service is running
	 * @return True if download service is running. False if not
	 */
	private boolean isDownloadServiceRunning() {
		// Compares each running service's class name with ResourceDownloadService. Returns false
		// while detached.
		if (getActivity() != null) {
			ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (ResourceDownloadService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates a resource's icon and progress bar from its entry in the model's download map. The
	 * bar is made visible first, and each case below may hide it again. A status with no case
	 * leaves the bar visible and the icon unchanged. With no entry, only the cloud icon is set and
	 * the bar's visibility is not touched.
	 */
	private void setStatus(final String resourceID,final ImageView iconIv, final ProgressBar progressBar) {
		// Resource has status, so show appropriate icon
		if (IxvaVikApplication.getModel().getDownloadMap() !=null && IxvaVikApplication.getModel().getDownloadMap().containsKey(resourceID)) {
			final ResourceDownload resDownload = IxvaVikApplication.getModel().getDownloadMap().get(resourceID);
			int status = resDownload.getStatus();

			progressBar.setVisibility(View.VISIBLE);
			switch (status) {
			
			// Status 999999 shows an indeterminate bar and hides the icon.
			case ResourceDownload.STATUS_ENCRYPTING:
				// Indeterminate progress while the download is being prepared
				progressBar.setIndeterminate(true);
				iconIv.setVisibility(View.INVISIBLE);
				break;

			case DownloadManager.STATUS_PAUSED:
				if (getActivity() != null) {
					// runOnUiThread posts the work when called off the main thread and runs it at
					// once when already on it, so these cases behave the same from either kind of
					// caller.
					getActivity().runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
							iconIv.setImageResource(R.drawable.ic_action_pause);
					    } 
					});
				}
				break;

			case DownloadManager.STATUS_PENDING:
				iconIv.setImageResource(R.drawable.ic_action_stop);
				break;
				
			case DownloadManager.STATUS_RUNNING:
				// Update progress element with download progress
				Double progress = resDownload.getProgress() * 100;
				if(progress != null) {
					progressBar.setProgress(progress.intValue());
				}
				iconIv.setImageResource(R.drawable.ic_action_stop);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
							// Set icon
							iconIv.setVisibility(View.VISIBLE);
							iconIv.setImageResource(R.drawable.ic_trash);
							progressBar.setVisibility(View.INVISIBLE);
					    } 
					});
				}
				break;
				
			case ResourceDownload.STATUS_CANCELLED:
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
							//Set icon
							iconIv.setImageResource(R.drawable.ic_cloud_download);
							progressBar.setVisibility(View.INVISIBLE);
					    } 
					});
					
				}
				break;

			case DownloadManager.STATUS_FAILED:
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() 
					{
					    public void run() 
					    {
							//Set icon
							iconIv.setImageResource(R.drawable.ic_exclamation);
							progressBar.setVisibility(View.INVISIBLE);
					    } 
					});
					
				}
				// There was an error, may need to redownload
				break;
	
			}

		} else {
			// Not downloaded, so set icon to cloud
			iconIv.setImageResource(R.drawable.ic_cloud_download);
		}		
	}

	/*
	 * Shows the icon and progress for the given download state
	 */
	private void setStatus(final ResourceDownload resourceDownload, final ImageView iconIv, final ProgressBar progressBar) {

        // Same job as the id-based overload, but for a download object the caller already holds.
        // Progress is applied before the switch. Status 999999 shows a lock icon instead of an
        // indeterminate bar, and 17 has no case, so it keeps the visible bar and the current icon.
        int status = resourceDownload.getStatus();
        Double progress = resourceDownload.getProgress() * 100;
		if(progress != null) {
			progressBar.setProgress(progress.intValue());
		}
		progressBar.setVisibility(View.VISIBLE);

		switch (status) {

		case DownloadManager.STATUS_FAILED:
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() 
				{
				    public void run() 
				    {
						//Set icon
						iconIv.setImageResource(R.drawable.ic_exclamation);
						progressBar.setVisibility(View.INVISIBLE);
				    } 
				});			
			}
			// There was an error, may need to redownload
			break;
			
			
		case ResourceDownload.STATUS_ENCRYPTING:
            iconIv.setImageResource(R.drawable.ic_fa_lock);
			break;

		case DownloadManager.STATUS_PAUSED:
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
					iconIv.setImageResource(R.drawable.ic_action_pause);

                }
            });
			break;
			
		case DownloadManager.STATUS_PENDING:
			iconIv.setImageResource(R.drawable.ic_action_stop);
			break;
			
		case DownloadManager.STATUS_RUNNING:
			// Downloading, so display a cancel icon
			iconIv.setImageResource(R.drawable.ic_action_stop);
			break;
			
		case DownloadManager.STATUS_SUCCESSFUL:
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() 
				{
				    public void run() 
				    {
						//Set icon
						iconIv.setImageResource(R.drawable.ic_trash);
						progressBar.setVisibility(View.INVISIBLE);
				    } 
				});			
			}
			break;
		}
	}
	
	/**
	 * Returns the download status from the model's map, or 0 when there is no map or no entry.
	 * getNonInlineResourceButton compares the result with 8.
	 */
	private int getStatus(String resourceId) {

		if (IxvaVikApplication.getModel().getDownloadMap() != null && IxvaVikApplication.getModel().getDownloadMap().containsKey(resourceId)) {
			return IxvaVikApplication.getModel().getDownloadMap().get(resourceId).getStatus();
		} else {
			return 0;
		}
	}

    /**
     * Starts the download, or plays/opens the resource when it is available
     *
     * @param resource The resource that was clicked
     */
	public void resourceClicked(PortalItemResourceNode resource) {

		// Works out a status first: no model map, or a null status, gives 16, and no entry gives
		// 4. With 4, 16 or 17, recordings are played and anything else is downloaded. With 2, or a
		// PDF whose file is not downloaded yet (status not 8), only a "downloading" toast is
		// shown. Every other status, such as 8, goes to playResource.
		int status;
		if(IxvaVikApplication.getModel().getDownloadMap() != null) {
			ResourceDownload resourceDownload = IxvaVikApplication.getModel().getDownloadMap().get(resource.getId());
			Integer resourceState = resourceDownload == null ? DownloadManager.STATUS_PAUSED
					: resourceDownload.getStatus();
			status = resourceState != null ? resourceState : DownloadManager.STATUS_FAILED;
		} else {
			status = DownloadManager.STATUS_FAILED;
		}

		if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED || status == ResourceDownload.STATUS_CANCELLED)
		{
            if (resource.getResource_type().equals("recording")) {
				playResource(resource, status);
			} else {
                downloadItem(resource);
			}

		} else if (status == DownloadManager.STATUS_RUNNING || (status != DownloadManager.STATUS_SUCCESSFUL && "pdf".equals(resource.getResource_type()))) {
			DebugHandler.log(this, "Already downloading");
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.downloading, Toast.LENGTH_SHORT).show();
			}
		} else {

			playResource(resource, status);

		}
	}

    /**
     * A recording streams through playSecureContent when it has a secure URL, the device is
     * online, and the status is not 8. Otherwise playVideo chooses between the local and the
     * remote source. A PDF opens in the reader. Both types log an analytics event; other types, or
     * a detached fragment, do nothing.
     */
    private void playResource(PortalItemResourceNode resource, int status) {
        if (getActivity() == null) {
            return;
        } else if ("recording".equals(resource.getResource_type())) {
            if (resource.hasSecureURL() && Utils.isOnline(getActivity()) && status != DownloadManager.STATUS_SUCCESSFUL) {
                // Encrypted, so we need to get unencrypted URI from server
                playSecureContent(resource);
            } else {
                // Not encrypted, so just play
                playVideo(resource);
            }
            Utils.trackEvent(
                    getActivity(),
                    getString(R.string.ga_event_action_download_recording),
                    resource.getTitle(),
                    null);

        } else if ("pdf".equals(resource.getResource_type())) {
            Utils.trackEvent(
                    getActivity(),
                    getString(R.string.ga_event_action_download_pdf),
                    resource.getTitle(),
                    null);
            // Represents a binary resource, so we should
            // open this PDF in our in-app PDFReader.
            openPDF(resource);
        }
    }


    /**
     *
     * @param resource The resource that the user clicks wants to download
     */
    private void downloadItem(PortalItemResourceNode resource){
		// Passes the resource and the content database name to the presenter. databaseUpdated,
		// below, starts the download service with the resource id.
		mDetailPresenter.notifyDatabaseOfDownload(
				IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName(),
				resource
		);
    }

	/**
	 * Get secured resource on server, and play it
	 * @param resource The secured recording
	 */
	private void playSecureContent(final PortalItemResourceNode resource){

		// Requests the resource URL with the stored username and password and expects a JSON
		// reply. Only a 200 response is read; other status codes are dropped without a message.
		// "ok" stores data.resourceURL on the resource as its secure URL and plays it. "error"
		// shows a toast. A malformed body is only logged.
		if (getActivity() == null) {
			return;
		}

		NetworkCallbackListener callback = new NetworkCallbackListener() {
			@Override
			public void networkResponded(ResponseData response) {

				if (response.statusCode == 200){
					JSONObject json = null;
					try {
						json = new JSONObject(response.body);

						// From the root node. get the status
						String status = json.getString(KEY_STATUS);

						if (STATUS_TYPE_ERROR.equals(status)){
							Toast.makeText(getActivity(), "ERROR " + response.statusCode, Toast.LENGTH_LONG).show();
							return;
						} else if (STATUS_TYPE_OK.equals(status)) {
							// From the data node, get resourceURL
							JSONObject dataJson = json.getJSONObject(KEY_DATA);

							String filePath = dataJson.getString(KEY_LOCAL_RESOURCE_URL);

							// No URL returned
							if (filePath == null){
								Toast.makeText(getActivity(), "ERROR " + response.statusCode, Toast.LENGTH_LONG).show();
								return;
							}
							resource.setSecureResourceURL(filePath);

							playVideo(resource);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		int requestId = 100;
		int method = Network.HTTP_POST;

		String url = resource.getResource_url();
		Boolean requiresAuth = true;

		String user = IxvaVikApplication.getModel().getUsername();
		String password = IxvaVikApplication.getModel().getPassword();

		Network.makeNetworkRequest(requestId, getActivity(), method, url, requiresAuth, callback, user, password);
	}

	/**
	 * Open PDF
	 * @param resource The pdf resource
	 */
	private void openPDF(PortalItemResourceNode resource) {
		
		// Initialises the PDF library with the activity, starts PDFReaderAct with the resource
		// URL, and then records a PDF access timestamp.
		if (getActivity() == null) {
			return;
		}
		Global.Init(getActivity());
		Intent intent = new Intent(getActivity(), PDFReaderAct.class);
		String url = resource.getResource_url();
		intent.putExtra("KEY_PDF_URL", url);
		startActivity(intent);

		updateUserData(resource, getParentActivity().getString(R.string.resource_pdf));		
	}

	/**
	 * Play video
	 * @param resource The recording resource
	 */
	private void playVideo(PortalItemResourceNode resource) {

		// Chooses the source from the download status. Status 8 passes the resource URL as
		// KEY_VIDEO_URL. Any other status, including no entry (treated as 4), needs a connection
		// and passes the secure URL, or the plain URL when no secure one is set, as
		// KEY_VIDEO_REMOTE_URL. Without a connection, an alert is shown and nothing starts.
		if (getActivity() == null) {
			return;
		}

		Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);

		ResourceDownload resourceDownload = IxvaVikApplication.getModel().getDownloadMap() == null ? null : IxvaVikApplication.getModel().getDownloadMap().get(resource.getId());
		int status = resourceDownload == null ? DownloadManager.STATUS_PAUSED : resourceDownload.getStatus();
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			// Pass video URL
			String url = resource.getResource_url();
			videoIntent.putExtra("KEY_VIDEO_URL", url);

		} else {

			if (!Utils.isOnline(getActivity())) {
				showAlertNoInternet();
				return;
			}

			String secureUrl = resource.getSecureUrl();

			// Pass remote path
			videoIntent.putExtra("KEY_VIDEO_REMOTE_URL", secureUrl != null ? secureUrl : resource.getResource_url());

		}

        // Brightcove extras are added only when the resource has a Brightcove id. Size, title and
        // node id are always added, and an access timestamp is recorded after the activity starts.
        if (resource.getBrightcoveId() != null) {
            addBrightCoveData(resource,videoIntent);
        }

        videoIntent.putExtra("KEY_VIDEO_WIDTH", resource.getVideoWidth());
		videoIntent.putExtra("KEY_VIDEO_HEIGHT", resource.getVideoHeight());
		videoIntent.putExtra("KEY_VIDEO_TRACKING_FILENAME", resource.getTitle());
		videoIntent.putExtra("KEY_RESOURCE_NODE_ID", resource.getId());

		startActivity(videoIntent);

		updateUserData(resource, getParentActivity().getString(R.string.resource_recording));
	}

    /**
     * The Brightcove data we need to pass over for Brightcove to use
     * @param resource The recording resource
     * @param intent The video intent
     */
    private void addBrightCoveData(PortalItemResourceNode resource, Intent intent) {
        // Copies the Brightcove id, account, client id, client secret and player id from the
        // resource into the intent's extras.
        intent.putExtra("KEY_BRIGHTCOVE_ID", resource.getBrightcoveId());
        intent.putExtra("KEY_BRIGHTCOVE_ACCT", resource.getBrightcoveAcct());
        intent.putExtra("KEY_BRIGHTCOVE_CLIENT_ID", resource.getBrightcoveClientId());
        intent.putExtra("KEY_BRIGHTCOVE_CLIENT_SECRET", resource.getBrightcoveClientSecret());
        intent.putExtra("KEY_BRIGHTCOVE_PLAYER_ID", resource.getBrightcovePlayerId());

    }

	/**
	 * Stores an access timestamp of the given type for the resource in the model.
	 * timestampDataChangedLocally is the method that re-fetches the detail on local timestamp
	 * changes.
	 */
	private void updateUserData(PortalItemBaseNode resource, String type) {
		IxvaVikApplication.getModel().notifyTimeStampDataChangedLocally(resource, type);
	}


	/**
	 * Runs updateFakeList on the main thread; does nothing while detached.
	 */
	private void refreshResourceViews() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					updateFakeList(0, false);
				}
			});
		}
	}

	private void getDownloadInfo(){

		refreshResourceViews();
	}

	/**
	 * Called by the download manager this fragment registered with in onCreateView.
	 */
	@Override
	public void resourceDownloadStatusChanged() {

		getDownloadInfo();
	}

	/**
	 * Get instance of parent activity, so elements which are part of it, like
	 * the header or left menu, can be updated.
	 * @return The parent activity
	 */
	private CourseContentActivity getParentActivity() {

		// The host must be a CourseContentActivity or the cast fails. Returns null before attach
		// and after detach.
		return (CourseContentActivity)getActivity();
	}

	/**
	 * Treats the written document as a quiz. The parent node is read from the content database so
	 * the for_quiz text can be built from the test name and the parent's title. The resulting Quiz
	 * becomes the model's current quiz.
	 */
	@Override
	public void docWritten(CouchUserDocument doc) {
		// A quiz has been created
		PortalItemQuizData quizData = (PortalItemQuizData) doc;

		// Get parent node for text display
		PortalItemBaseNode parent = DBUtils.fetchNodeFromDb(quizData.getParent_ID(), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());

		String quizText = String.format(getResources().getString(R.string.for_quiz), quizData.getTest_name(), parent.getTitle());
		/*
		 * Tell the model we have a quiz. The model can then notify all
		 * interested listeners
		 */
		Quiz currentQuiz = new Quiz(quizData, quizText);

		IxvaVikApplication.getModel().setCurrentQuiz(currentQuiz);
	}

	/**
	 * Notified when the progress items are updated
	 */
	@Override
	public void progressDataChanged() {
		
		// Re-fetches the detail for the current node. Before a node is set, nothing happens.
		if (mCurrentDisplayedNode != null) {
			updateResourceList(mCurrentDisplayedNode, mDetailType);
		}
	}

	/**
	 * Presenter callback with a fetched detail. It caches the holder for later redraws, renders
	 * it, and marks the display as refreshed. When attached, it also invalidates the menu and
	 * sends an analytics screen for the node.
	 */
	@Override
	public void displayDetail(DetailHolder detailHolder) {
		mDetailHolder = detailHolder;
		renderDetail(detailHolder);
		mDisplayRefresh = true;
		if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
			sendToAnalytics(mCurrentDisplayedNode);
		}
	}

	/**
	 * Presenter callback once a download has been recorded. It starts the download service for
	 * that resource.
	 */
	@Override
	public void databaseUpdated(PortalItemResourceNode resource) {
		requestDownload(resource.getId());
	}

	/**
	 * Shows the parent activity's progress bar while the presenter works; hideProgress below hides
	 * it again.
	 */
	@Override
	public void showProgress() {
		if (getParentActivity()!=null){
			getParentActivity().getProgressBar().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		if (getParentActivity()!=null){
			getParentActivity().getProgressBar().setVisibility(View.GONE);
		}
	}

	@Override
	public void noInternet(PortalItemResourceNode resource) {
		showAlertNoInternet();
	}

	/**
	 * Both limit callbacks use the five-argument showAlert and differ only in their title and
	 * message strings.
	 */
	@Override
	public void downloadExceeded(Integer downloads, Integer maxDownloads, PortalItemResourceNode resource) {
		showAlert(maxDownloads, downloads, resource, R.string.video_downloads_title, R.string.video_downloads_exceeded_message);
	}

	@Override
	public void nodesExceeded(Integer downloads, Integer maxDownloads, PortalItemResourceNode resource) {
		showAlert(maxDownloads, downloads, resource, R.string.video_nodes_title, R.string.video_nodes_exceeded_message);
	}

	public class PiechartBridge {

		private PortalItemResourceNode mPortalItemResourceNode;
		private List<HighchartsData> mDataList;
		private Progress mProgress;
		private Gson mGson = new Gson();

		public PiechartBridge(PortalItemResourceNode node){
			mPortalItemResourceNode = node;
		}

		/**
		 * Called from the page's script on the WebView's background thread. Returns the slice list
		 * as a JSON array.
		 */
		@JavascriptInterface
		public String getData() {
			DebugHandler.log("PiechartBridge", "getData called from js");
			return buildDataList();

		}

		/**
		 * Runs on the bridge thread, so the title and status views are updated through
		 * mPiechartHandler instead of directly.
		 */
		@JavascriptInterface
		public void clicked(final String itemId) {
			// Called from JS when a slice is clicked
			DebugHandler.log("PiechartBridge", "clicked called from js with value: " + itemId);

			mPiechartHandler.post(new Runnable() {
				public void run() {
					displayTitleAndStatus(itemId);
				}
			});
		}

		/**
		 * Convert Piecharts into json for js to consume
		 * @return String The json of piecharts
		 */
		private String buildDataList() {
			// Builds one slice per dataset key, in key order. For node code "3" titled "Ethics",
			// the name is the piechart_study_session string followed by " 3: Ethics", and the
			// short name is "SS3". The slice size is the node's weight, and the first slice starts
			// selected and pulled out. Colour and status label come from the schema entry whose
			// band equals the node's overall progress band.
			mDataList = new ArrayList<HighchartsData>();

			// Loop through dataset keys
			List<String> datasetKeys = mPortalItemResourceNode.getDataset_keys();
            List<PiechartSchema> schema = mPortalItemResourceNode.getSchema();
			HighchartsData data;
			for (int i = 0; i < datasetKeys.size(); i++) {

				data = new HighchartsData();

				PortalItemBaseNode node = mDatasetKeys.get(datasetKeys.get(i));
				data.setName(getString(R.string.piechart_study_session) + " " + node.getNode_code() + ": " + node.getTitle());
				data.setShortName("SS"+node.getNode_code());
				data.setId(node.getId());
				data.setY(node.getWeight());

				// If first piechart, it should be selected
				if (i == 0) {
					data.setSelected(true);
					data.setSliced(true);
				}

                // Get progress. Contains the progress band; a node without progress yet is in band 0, not started
				mProgress = mProgressMap.get(datasetKeys.get(i));
				PiechartSchema progressSchema = findSchema(mProgress == null ? 0 : mProgress.getOverall_progress_band(), schema);

				data.setColor(progressSchema.getColor());
				data.setStatus(progressSchema.getLabel());

				mDataList.add(data);
			}

			DebugHandler.log("PiechartBridge",mGson.toJson(mDataList));


			return mGson.toJson(mDataList);
		}

		/**
		 * Each band in a piechart has a name. Match it
		 *
		 * @param band The progress band
		 * @param list List of piechart items to search through
		 * @return PiechartSchema
		 */
		private PiechartSchema findSchema(int band, List<PiechartSchema> list) {

			// Returns the first schema entry with the same band, or null when none matches.
			for(PiechartSchema schema : list){
				if(band == schema.getBand()){
					return schema;
				}
			}

			return null;
		}

        /**
         * Show the title and status of the slice the user clicked
         * @param itemId The ID of the clicked slice
         */
		private void displayTitleAndStatus(String itemId) {
			// Shows the tapped slice's name and status and tints the status background with the
			// slice colour using MULTIPLY. Color.parseColor accepts forms such as "#RRGGBB" and
			// throws IllegalArgumentException for text it cannot read.
			HighchartsData data = getSelectedData(itemId);
			mPiechartTitle.setText(data.getName());
			mPiechartStatus.setText(data.getStatus());
            data.getColor();
            if (getActivity() != null) {
                Drawable background = getActivity().getResources().getDrawable(R.drawable.pie_status_notstarted);
                background.setColorFilter(Color.parseColor(data.getColor()), PorterDuff.Mode.MULTIPLY);
                mPiechartStatus.setBackgroundDrawable(background);
            }
		}

		/**
		 * Looks the id up in the last list built by getData. Returns null when no slice matches.
		 */
		public HighchartsData getSelectedData(String itemId) {

			for(HighchartsData data : mDataList){
				if(data.getId().equals(itemId)){
					return data;
				}
			}
			return null;
		}

	}


	/**
	 * Download manager callback. It restyles the matching PDF or video tile, chosen by resource
	 * type, and is ignored while detached or when the type is missing.
	 */
	@Override
	public void downloadUpdated(ResourceDownload resourceDownload) {

		DebugHandler.log(this, "BOOM - progress " + resourceDownload.getProgress() +" with status " +  resourceDownload.getStatus());

		String portalItemType = resourceDownload.getResource().getResource_type();
        if (!isDetached() && portalItemType != null) {
			if (portalItemType.equals("pdf")) {
				updatePdfResource(resourceDownload.getResourceID());
			} else if (portalItemType.equals("recording")) {
				updateVideoResource(resourceDownload.getResourceID());
			}
		}
	}

	/**
	 * Any local timestamp change re-fetches the whole detail so the last-viewed texts update.
	 */
	@Override
	public void timestampDataChangedLocally() {
		if (mCurrentDisplayedNode != null) {
			updateResourceList(mCurrentDisplayedNode, mDetailType);
		}
	}

	/**
	 * Remote timestamp changes are not acted on here.
	 */
	@Override
	public void timestampDataChangedRemotely(PortalItemBaseNode node) {

	}

    /**
     * Update the resource view to reflect its state (Image)
     * @param resourceID The ID of the resource
     */
    private void updateVideoResource(String resourceID) {
        // mDownloadMap gives the generated view id of the resource's tile. The tile is searched
        // for only under mVideoHolder, so a PDF id finds nothing here and is handled by
        // updatePdfResource.
        if (mDownloadMap != null && mDownloadMap.containsKey(resourceID)) {
            // This resource is being updated, so we should make it look pretty
            final int holderID = mDownloadMap.get(resourceID);

            View holder = mVideoHolder.findViewById(holderID);
            DebugHandler.log(this, "ResourceID " + resourceID + " Video holder ID " + holderID);
            if (holder != null) {
                // Found object in detail list with ID
                ImageView downloadIv = (ImageView) holder.findViewById(R.id.resource_download_icon);
                ProgressBar resourceProgress = (ProgressBar) holder.findViewById(R.id.resource_progress);
                setStatus(resourceID, downloadIv, resourceProgress);
            }
        }
    }

	/**
	 * Redraws the helpdesk list if one has been built.
	 */
	@Override
	public void helpdeskDataChangedRemotely(HelpdeskTickets helpdesk) {
        if (adapterHelpdesk != null) {
            adapterHelpdesk.notifyDataSetChanged();
        }
    }

	@Override
	public void helpdeskDataChangedLocally() {

	}
	/**
	 * Refreshes from the model only once a bookmark list has been built. filteredBookmarks is
	 * cleared and refilled in place because adapterBookmarks keeps a reference to that same list.
	 * The refilled list keeps model order, since the date sort runs only when the list is first
	 * built.
	 */
	@Override
	public void bookmarksDataChangedLocally() {
		if (adapterBookmarks == null) return;
		// Get the newly updated bookmarks and update adapter
		bookmarkedItems = IxvaVikApplication.getModel().getBookmarkedItems();


		if (filteredBookmarks == null){
			filteredBookmarks = new ArrayList<>();
		} else {
			filteredBookmarks.clear();
		}
		for(BookmarkedItem item : bookmarkedItems){
			if(item.getActive()){
				filteredBookmarks.add(item);
			}
		}

		adapterBookmarks.notifyDataSetChanged();
	}


	/**
	 * Draw progressbar
	 * @param numCorrect    Number of correct questions
	 * @param numAnswered   Number of answered questions
	 * @param numTotal      Total number of questions
	 * @param holder		Layout to put progressbar in
	 */
	private void drawProgressBar(final float numCorrect, final float numAnswered, final float numTotal, LinearLayout holder) {

		// Draws a three-part bar: green for correct answers, red for answered but wrong, and grey
		// for the rest. With 6 correct, 8 answered and 20 total, chunk1 is 0.3 and chunk2 is 0.1,
		// so on a 400 px bar green covers 0–120, red 120–160 and grey 160–400. With a total of 0,
		// the float divisions give Infinity or NaN widths.
		Paint paint = new Paint();
		final float chunk1 = numCorrect / numTotal;
		final float chunk2 = ((numAnswered) - numCorrect) / numTotal;

		LinearLayout holderLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.layout_progressbar, null);


		// onDraw is overridden without calling super, so the three rectangles replace the
		// ProgressBar's own drawing. Colours are read from the activity on every draw.
		ProgressBar progressBar = new ProgressBar(getActivity()) {
			@SuppressLint("DrawAllocation")
			@Override
			protected void onDraw(Canvas canvas) {

				int color = getActivity().getResources().getColor(R.color.green);
				int tintcolor = getActivity().getResources().getColor(R.color.green_progress_tint);

				paint.setColor(color);
				float width1 = getWidth() * chunk1;

				LinearGradient gradient = new LinearGradient(0f, 0f, 0f, getHeight(), tintcolor, color,
						Shader.TileMode.MIRROR);
				paint.setShader(gradient);

				canvas.drawRect(0, 0, width1, getHeight(), paint);
				color = getActivity().getResources().getColor(R.color.red);
				tintcolor = getActivity().getResources().getColor(R.color.red_progress_tint);

				paint.setColor(color);
				float width2 = getWidth() * chunk2;

				gradient = new LinearGradient(0f, 0f, 0f, getHeight(), tintcolor, color, Shader.TileMode.MIRROR);
				paint.setShader(gradient);

				canvas.drawRect(width1, 0, width1 + width2, getHeight(), paint);
				float width3 = getWidth();

				paint.setColor(Color.LTGRAY);
				gradient = new LinearGradient(0f, 0f, 0f, getHeight(), Color.LTGRAY, Color.argb(255, 153, 153, 153),
						Shader.TileMode.MIRROR);
				paint.setShader(gradient);

				canvas.drawRect(width1 + width2, 0, width3, getHeight(), paint);

			}
		};
		holderLayout.addView(progressBar, 1);

		// Counts are formatted with no decimals, so 6.0 prints as "6" and the labels read "(6/8)"
		// and "(8/20)".
		String correct = String.format("%.0f", numCorrect);
		String answered = String.format("%.0f", numAnswered);
		String total = String.format("%.0f", numTotal);


		// Set up progressbar layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics())));
		int margin =  (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		params.setMargins(margin, margin, margin, 0);
		progressBar.setLayoutParams(params);

		TextView progressTextCorrect = (TextView) holderLayout.findViewById(R.id.progress_text_correct);
		progressTextCorrect.setText(getString(R.string.progressbar_label_correct) + " (" + correct + "/" + answered + ")");
		TextView progressTextAnswered = (TextView) holderLayout.findViewById(R.id.progress_text_answered);
		progressTextAnswered.setText(getString(R.string.progressbar_label_answered) + " (" + answered + "/" + total + ")");

		// Add layout to holder
		holder.addView(holderLayout);

	}

    /**
     * Shows the scorecard section and redraws it. When the scorecard has exactly one root dataset
     * key and it is the current node, a single bar is drawn from this node's Progress and question
     * total. Otherwise the scorecards come from mScorecardTree at the top level, or from the
     * children of the model's current scorecard after a drill-down. Each scorecard with progress
     * gets a header, a bar, a test table and a status checklist.
     */
    private void drawScorecards(){
		// Draw main scorecard
        mScorecardHolder.setVisibility(View.VISIBLE);
        mScorecardContentHolder.removeAllViews();


        List<String> rootDatasetKeys = mScorecardNode.getRoot_dataset_keys();

        // If the id of the node matches the single root dataset key
		if (rootDatasetKeys.size() == 1 && mCurrentDisplayedNode.getId().equals(rootDatasetKeys.get(0))) {

            // Draw one progressbar with this info
            int totalQuestions = mCurrentDisplayedNode.getTotal_questions();
            Progress progress = mProgressMap.get(mCurrentDisplayedNode.getId());
			if(progress!=null){
				drawProgressBar(progress.getCorrect_answers(), progress.getAnswered_questions(), totalQuestions, mScorecardContentHolder);
			}

        // Get scorecards and draw each one
		} else {
			List<Scorecard> scorecards;

			// Scorecard child object means we're looking deeper into the scorecard. get its children
			if (IxvaVikApplication.getModel().getCurrentScorecard() == null) {
                // Use scorecardTree which holds actual scorecard object
 				scorecards = mScorecardTree.getScorecards();
			} else {

				// Using object from scorecard. Using deeper level progressbars
				scorecards = IxvaVikApplication.getModel().getCurrentScorecard().getChildScorecard();
			}

			for (final Scorecard scorecard : scorecards) {

				Progress progress = scorecard.getProgress();
				if(progress!=null){

					// Each scorecard's node is read from the content database for its title and
					// question total.
					PortalItemBaseNode node = DBUtils.fetchNodeFromDb(scorecard.getDatasetKey(), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());

					int totalQuestions = node.getTotal_questions();

					drawScorecardHeader(node, scorecard);

					LinearLayout linearlayout = (LinearLayout) mLayoutInflater.inflate(R.layout.layout_scorecard, null);

					// Draw progress bar
					LinearLayout holder = (LinearLayout) linearlayout.findViewById(R.id.scorecard_progressbar);
					drawProgressBar(progress.getCorrect_answers(), progress.getAnswered_questions(), totalQuestions, holder);

					// Draw scorecard tests
					LinearLayout tests_holder = (LinearLayout) linearlayout.findViewById(R.id.scorecard_test);
					// The body is added after the header that drawScorecardHeader has already
					// appended, so each header sits above its body.
					mScorecardContentHolder.addView(linearlayout);
					drawTestLayout(scorecard.getDatasetKey(), tests_holder);

					// Draw scorecard summary
					LinearLayout summary_holder = (LinearLayout) linearlayout.findViewById(R.id.scorecard_summary);
					drawScorecardSummary(summary_holder, progress.getOverall_progress_band());
				}
			}
        }
    }

    /**
     * Draw scorecard test list. Displays a summary stats of tests done for node
     * [Test Type]	Tests Taken	[Av Score]
     * @param parentID The node ID this scorecard is for
     * @param tests_holder Layout to add the rows to
     */
    private void drawTestLayout( String parentID, LinearLayout tests_holder) {


        // Parent ID == nodeID this scorecard is for
        List<List<PortalItemQuizData>> lists = buildTestList(parentID, tests_holder);


        // Adds one row per test type: the type name from its first quiz, the number of quizzes,
        // and their average score. Scores 70, 85 and 90 average 81.666…, which the ###.## pattern
        // shows as "81.67". The last row hides its divider.
        for (int j = 0; j < lists.size(); j++) { // Go through each test type

            List<PortalItemQuizData> testList = lists.get(j);

            LinearLayout linearlayout;
            linearlayout = (LinearLayout) mLayoutInflater.inflate(R.layout.layout_scorecard_test, null);

            TextView tvTestType = (TextView) linearlayout.findViewById(R.id.scorecardtest_type);
            TextView tvNumTestsTaken = (TextView) linearlayout.findViewById(R.id.scorecardtest_numtests_value);
            TextView tvAverageScore = (TextView) linearlayout.findViewById(R.id.scorecardtest_avscore_value);

            if (j == lists.size() - 1) { // last entry in list, so remove horizontal divider
                View scorecard_divider = linearlayout.findViewById(R.id.scorecard_divider);
                scorecard_divider.setVisibility(View.GONE);
            }

            tvTestType.setText(testList.get(0).getTest_type());
            tvNumTestsTaken.setText(String.valueOf(testList.size()));// Set the number of tests we found for this test type

            // Now calculate average score for the attemps for this test
            double avScore = 0;
            for (final PortalItemQuizData dbQuiz : testList) {
                avScore += dbQuiz.getScore();
            }
            avScore = avScore / testList.size();

            // Show the value to at most 2 decimal places
            DecimalFormat df = new DecimalFormat("###.##");
            tvAverageScore.setText(df.format(avScore));

            tests_holder.addView(linearlayout);


        }

	}

    /**
     * Draw scorecard summary. Lists statuses and ticks the one the user is at
     * @param summary_holder Layout to add the rows to
     * @param overallProgressBand The band to tick
     */
    private void drawScorecardSummary(LinearLayout summary_holder, int overallProgressBand) {

        // Adds one row per status label. Only the row whose index equals the band has its tick
        // visible and checked; band 2 ticks the third label. A band outside the label range ticks
        // nothing.
        List<String> statusLabelArray = mScorecardNode.getStatus_labels();
        for (int i = 0; i < statusLabelArray.size(); i++) {

            RelativeLayout relativeLayout;
            relativeLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.layout_scorecard_summary, null);

            TextView status = (TextView) relativeLayout.findViewById(R.id.scorecardsummary_status);
            status.setText(statusLabelArray.get(i));

            CheckBox chkTick = (CheckBox) relativeLayout.findViewById(R.id.scorecardsummary_tick);
            if (i == overallProgressBand) {
                chkTick.setVisibility(View.VISIBLE);
                chkTick.setChecked(true);
            }
            // Disabled on every row so the ticks cannot be changed by the user.
            chkTick.setEnabled(false);

            summary_holder.addView(relativeLayout);
        }
    }

    /**
     * Groups the quizzes of the given parent by test type.
     * Quizzes of other parents, or without a parent, are left out.
     * @return One list of quizzes per test type
     */
    private List<List<PortalItemQuizData>> buildTestList(String parentID, LinearLayout tests_holder) {

		// Iterates a copy of the tests read for the scorecards and removes, through the iterator,
		// every quiz with no parent or a different parent; the other scorecards still find theirs.
		// Each distinct test type then gets the remaining quizzes of that type, so no group is
		// empty. Types are collected in a HashSet, so the group order is not fixed.
		List<List<PortalItemQuizData>> quizList = new ArrayList<List<PortalItemQuizData>>();

        Set<String> testTypes = new HashSet<String>();

		ConcurrentHashMap<String, PortalItemQuizData> allQuiz = new ConcurrentHashMap<>(IxvaVikApplication.getModel().getScorecardQuizData());

		// Loops through all quizes that are part of the user data. This includes quiz for all nodes
		Iterator<PortalItemQuizData> iterator = allQuiz.values().iterator();

		allQuiz.size();

		while (iterator.hasNext()) {

			PortalItemQuizData quiz = iterator.next();
			if (quiz.getParent_ID() != null) {
				if (quiz.getParent_ID().equals(parentID)) {
					// This is the quiz we want to use
					testTypes.add(quiz.getTest_type());
				} else {
					iterator.remove();
				}

			} else {
				// No parent, so lets lose it
				iterator.remove();
			}
		}

		allQuiz.size();

		for (final String tt : testTypes) {
			List<PortalItemQuizData> testList = new ArrayList<PortalItemQuizData>(); // Holds tests for current test type

			// Now go through all quiz, and if they are the current testType, add them to the list
			for (final PortalItemQuizData dbQuiz : allQuiz.values()) {
				if (dbQuiz.getTest_type().equals(tt)) {
					testList.add(dbQuiz);
				}
			}
			quizList.add(testList); // Add the entire list of tests for a single test type
		}

		return quizList;
	}

    /*
		Each scorecard displays its node title in the header.
	 */
    private void drawScorecardHeader(PortalItemBaseNode menu, final Scorecard scorecard) {

        // Adds a header showing the node title. A scorecard without children shows no chevron and
        // gets no click handler. Tapping any other header drills down: the content and information
        // holders are cleared, the scorecard becomes the model's current one so drawScorecards
        // draws its children, and the current node's tree entry is pushed onto the parent
        // activity's history.
        RelativeLayout relativeLayout;
        relativeLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.layout_scorecard_header, null);

        TextView tv = (TextView) relativeLayout.findViewById(R.id.diagnostics_header_title);
        tv.setText(menu.getTitle());
        ImageButton chevron = (ImageButton) relativeLayout.findViewById(R.id.diagnostics_header_chevron);

        if (!scorecard.hasChildren()) {
            // We don't need to show this chevron as its the lowest level
            chevron.setVisibility(View.GONE);
        } else {
            relativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mScorecardContentHolder.removeAllViews();
                    mInformationHolder.removeAllViews();
                    IxvaVikApplication.getModel().setCurrentScorecard(scorecard);
                    drawScorecards();

                    // Get current tree node for breadcrumb
                    TreeNode currentTreeNode = mRootDatasetTree.getNodeByID(mCurrentDisplayedNode.getId());

                    // Push this node to the history stack
                    getParentActivity().pushHistoryStack(currentTreeNode, 0);

                }
            });
        }
        mScorecardContentHolder.addView(relativeLayout);
    }

	/**
	 * For each child, takes the first progress record whose parent id equals the child's
	 * identifier. Children without a match are skipped, so the result can be shorter than
	 * children; it follows their order.
	 */
	private List<Progress> buildChildProgressList(ArrayList<TreeNode> children, List<Progress> progressList) {
		
		List<Progress> childProgress = new ArrayList<Progress>();

		for (final TreeNode child : children) {

			for (Progress progress : progressList) {

				if (child.getIdentifier().equals(progress.getParent_id())){
					childProgress.add(progress);
					break;
				}
			}


		}
		return childProgress;
	}

    /**
     * Loop through quiz and for specific test type and config ID, add them to a list that
     * gets displayed in sorted order
     * @param testType The test type eg 'Test', 'End of level'
     * @param testConfigID The config ID
     */
	private ArrayList<SortableQuizHistoryItem> fetchQuizHistory(String testType, String testConfigID) {

		// Keeps quizzes that have a test configuration id, a status of "submitted", and a matching
		// test type and configuration id. Each is kept as its key and start time, and the list is
		// sorted by SortableQuizHistoryItem's natural order. An empty quiz map returns an empty
		// list without sorting.
		ArrayList<SortableQuizHistoryItem> testHistoryItems = new ArrayList<SortableQuizHistoryItem>();

		Enumeration<String> keys = IxvaVikApplication.getModel().getQuizData().keys();

		if (keys.hasMoreElements()) {
			do {
				final String key = keys.nextElement();

				final PortalItemQuizData quiz = IxvaVikApplication.getModel().getQuizData().get(key);

				if(quiz.getTest_configurationID() != null){

                    if (quiz.getTest_type().equals(testType) && quiz.getTest_status().equals("submitted")) {
                        // Is it the same config ID as the quiz we're showing?
                        if (quiz.getTest_configurationID().equals(testConfigID)) {
                            // Yeah, so add it to the list of number of tests
                            testHistoryItems.add(new SortableQuizHistoryItem(key, quiz.getStart_time()));
                        }
                    }
                }
			} while (keys.hasMoreElements());

			Collections.sort(testHistoryItems);
		}
		return testHistoryItems;
	}


	/**
	 * Redraws the whole detail from a holder. Every section is emptied and hidden first, so
	 * nothing from a previous node remains. Then web items, text items, videos, PDFs, the
	 * question section, pie charts, progress bars and scorecards are drawn in that order.
	 */
	private void renderDetail(DetailHolder detailHolder) {

		// Any deferred PDF open from the previous render is dropped.
		mPDFToOpenAutomatically = -1;
		// Clear the views and redraw basically
		mNonInlineResourceURIs.clear();
		mResourcesCurrentlyDisplayed.clear();
		
		mInformationHolder.removeAllViews();
		mHelpdeskHolder.removeAllViews(); // refresh
		mBookmarkHolder.removeAllViews(); // refresh

		mProgressBarHolder.setVisibility(View.GONE);
		mProgressBarContentHolder.removeAllViews();

		mPiechartContentHolder.removeAllViews();
		mPiechartHolder.setVisibility(View.GONE);

		mScorecardHolder.setVisibility(View.GONE);
		mHurdleListHolder.setVisibility(View.GONE);
		mScorecardContentHolder.removeAllViews();
		mHurdleListContentHolder.removeAllViews();
		// These lists start empty on every render.
		mOrderedDisplayComponentListOfTests = new ArrayList<>();
		mOrderedDisplayComponentList = new ArrayList<>();
		mTestConfigurationList = new ArrayList<PortalItemResourceNode>();

		/*
	 	  RENDER INSTRUCTIONAL CONTENT
		 */
		// Render HTML/custom content first
		for (DetailListItem detailListItem : detailHolder.htmls) {
			addWebItem(detailListItem);
		}
		
		for (DetailListItem detailListItem : detailHolder.texts) {
			addTextView(detailListItem);
		}

		// Cleared only now, just before the video and PDF tiles are built, because each built tile
		// adds its own entry.
		mDownloadMap.clear();

		renderVideos(detailHolder);

		renderPdfs(detailHolder);

		renderTests(detailHolder);

		// Charts, progress bars and scorecards are drawn once the user's data is read
		mQuestionCount = detailHolder.questions;
		for (DetailListItem detailListItem : detailHolder.piecharts) {
			mDatasetKeys = detailListItem.getDatasetKeys();
			addPieChart(detailListItem.getResource1());
		}

		for (DetailListItem detailListItem : detailHolder.progressbars) {
			addProgressBar(detailListItem.getResource1());
		}

		for (DetailListItem detailListItem : detailHolder.scorecards) {
			addScorecard(detailListItem.getResource1());
		}

		// The full detail also lists the node's helpdesk tickets and bookmarks. The interactor
		// gives no items for these resources, so they are found among the model's nodes.
		if (mDetailType == DetailListFilter.NONE && IxvaVikApplication.getModel().getDataMap() != null) {
			for (PortalItemBaseNode child : IxvaVikApplication.getModel().getDataMap().values()) {
				if (child instanceof PortalItemResourceNode && child.getParent_IDs() != null
						&& child.getParent_IDs().contains(mCurrentDisplayedNode.getId())) {
					if ("helpdesks".equals(((PortalItemResourceNode) child).getResource_type())) {
						addHelpdeskView((PortalItemResourceNode) child);
					} else if ("bookmarks".equals(((PortalItemResourceNode) child).getResource_type())) {
						addBookmarkView((PortalItemResourceNode) child);
					}
				}
			}
		}
	}

	/**
	 * With at least one question, shows the question header and text with the count and makes the
	 * holder open the parent activity's test dashboard for the current node. Otherwise both are
	 * hidden.
	 */
	private void renderTests(DetailHolder detailHolder) {
		
        if(detailHolder.questions > 0) {
			mQuestionHeaderLayout.setVisibility(View.VISIBLE);
			mQuestionHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getParentActivity().loadTestDashboard(
							mCurrentDisplayedNode.getId(),
							false,
							true);

				}
			});
			// Display question we have for this node
			mQuestionHeader.setText(getString(R.string.header_questions, detailHolder.questions));
			mQuestionHolder.setVisibility(View.VISIBLE);
			mQuestionText.setText(getString(R.string.test_knowledge, detailHolder.questions));
		} else {
			mQuestionHolder.setVisibility(View.GONE);
			mQuestionHeaderLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Draws the recording section and returns early when detached or not added. On two-pane
	 * layouts, each item becomes a horizontal row of two equal-weight tiles. When the second
	 * resource is missing, an invisible copy of the same layout fills its place, so the single
	 * tile keeps half the width and the same height. On one pane, only each item's first resource
	 * is shown.
	 */
	private void renderVideos(DetailHolder detailHolder) {

		if (isDetached()) {
			return;
		}

		// Render video items
		mVideoHolder.removeAllViews();
		displayResourceCount();

		if (detailHolder.videos.size() > 0) {

			if (!isAdded()) {
				return;
			}

			mVideoHeader.setText(getString(R.string.header_recordings, getResourceCount(detailHolder.videos)));
			
			// Display presence of downloads or not
			if (getParentActivity().isTwoScreen()) {

				for (DetailListItem listItem : detailHolder.videos) {

					// Create holder that is wide
					LinearLayout sidebySideHolder = new LinearLayout(getActivity());
					sidebySideHolder.setOrientation(LinearLayout.HORIZONTAL);
					sidebySideHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));

                    // First resource
					sidebySideHolder.addView(buildResourceLayout(listItem.getResource1(), listItem.getTimestamp1(), true, false));
					
					// Doing this so cell height for empty element is still the same
					if (listItem.getResource2() != null){
						// Create and add the second layout
						sidebySideHolder.addView(buildResourceLayout(listItem.getResource2(), listItem.getTimestamp2(), true, false));
					} else {
						// We need secondary layout to be exactly the same size, so have an empty layout
						// that has the same layout as downloadable layout
	                	View hiddenLayout = mLayoutInflater.inflate(R.layout.detail_item_single_resource, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
						params.weight = 1.0f;
	                	hiddenLayout.setLayoutParams(params);
	                	hiddenLayout.setVisibility(View.INVISIBLE);
	                	
	                	sidebySideHolder.addView(hiddenLayout);
					}
                    // Add the holder to layout
					mVideoHolder.addView(sidebySideHolder);

				}

			} else {

				// renderPdfs runs after this, and on one pane with PDFs it hides this header again
				// and shows its own, so the order of the two calls decides which header is
				// visible.
				mVideoHeaderLayout.setVisibility(View.VISIBLE);
				mPdfHeaderLayout.setVisibility(View.GONE);
				
				for (DetailListItem listItem : detailHolder.videos) {
					// Only one down load to display
					View resourceLayout = buildResourceLayout(listItem.getResource1(), listItem.getTimestamp1(), false, false);
					mVideoHolder.addView(resourceLayout);
				}
				
			}
		} else {
			// In split screen the header stays visible with a no_recordings message. Otherwise it
			// becomes INVISIBLE and keeps its space.
			if (mIsSplitScreen) {
				// No videos, but in split screen, so show suitbale text
				mVideoHeaderLayout.setVisibility(View.VISIBLE);
				if(isAdded()){
					mVideoHeader.setText(getString(R.string.no_recordings));
				}
			} else {
				// No videos, hide header
				mVideoHeaderLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Build one 'resource layout' for the detail list. Do this so we can support displaying multiple resources in a row in detail
	 * @param resource		Resource object
	 * @param timestamp		User data timestamp
	 * @param wideLayout	Flag as to whether one or two resources will display
	 * @param showPdfIcon	Whether to show the PDF icon instead of the film icon
	 * @return The resource layout
	 */
	private View buildResourceLayout(final PortalItemResourceNode resource, PortalItemResourceTimestamp timestamp, boolean wideLayout, boolean showPdfIcon) {
		
		// Builds one tile for a resource: equal-weight with standard padding when wide, box
		// padding when not. Its generated view id is stored in mDownloadMap under the resource id
		// so download updates can find the tile. If a resource appears twice, the map keeps only
		// the later tile's id. Tapping the box calls resourceClicked; the icon, progress bar and
		// click area trigger the download action instead.
		View singleResourceLayout = mLayoutInflater.inflate(R.layout.detail_item_single_resource, null);
		if(wideLayout) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			singleResourceLayout.setLayoutParams(params);
			int padding = (int)getResources().getDimension(R.dimen.padding_standard); 
			singleResourceLayout.setPadding(padding, 0, padding, 0);
		} else {
			int padding = (int)getResources().getDimension(R.dimen.resource_box_padding); 
			singleResourceLayout.setPadding(padding, 0, padding, 0);
		}

		// This layout represents one resource in detail list. Either the first or second
		int viewId = Utils.generateViewId();
		singleResourceLayout.setId(viewId);
		mDownloadMap.put(resource.getId(), viewId);

		LinearLayout box = (LinearLayout) singleResourceLayout.findViewById(R.id.box);
		ImageView downloadIv = (ImageView) singleResourceLayout.findViewById(R.id.resource_download_icon);

		box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resourceClicked(resource);
			}
		});

		TextView resourceTitle = (TextView) singleResourceLayout.findViewById(R.id.resource_title);
        ImageView resourceIv = (ImageView) singleResourceLayout.findViewById(R.id.resource_icon);


		RelativeLayout resourceClickLayout = (RelativeLayout) singleResourceLayout.findViewById(R.id.resource_download_click_area);
		final ProgressBar resourceProgress = (ProgressBar) singleResourceLayout.findViewById(R.id.resource_progress);
		View.OnClickListener iconClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A resource with a positive Brightcove id and a non-empty account first fetches
				// its video from the Brightcove catalog. When the URL from Utils.urlForVideo
				// differs from the stored one, it is set on the resource and saved as a new
				// revision, and then the download is requested. An empty URL shows a toast and
				// requests nothing. Other resources request the download directly.
				if (resource.getBrightcoveId() != null && resource.getBrightcoveId() > 0
						&& !TextUtils.isEmpty(resource.getBrightcoveAcct())) {
					// Look up the current video url from Brightcove before downloading
					String videoId = String.valueOf(resource.getBrightcoveId());
					Catalog catalog = new Catalog.Builder(baseVideoView.getEventEmitter(), resource.getBrightcoveAcct())
							.setPolicy("YOUR_BRIGHTCOVE_POLICY_KEY")
							.build();

					catalog.findVideoByID(videoId, new VideoListener() {
						@Override
						public void onVideo(Video video) {

							String url = Utils.urlForVideo(video);

							if (!TextUtils.isEmpty(url)) {
								if (!TextUtils.equals(resource.getResource_url(), url)) {
									// Update the resource in db with new url
									resource.setResource_url(url);

									UnsavedRevision newRev = null;
									try {
										newRev = resource.getDocument().createRevision();
										Map<String, Object> rev_props = newRev.getProperties();
										rev_props.put("resource_url", url);
										newRev.setProperties(rev_props);
										newRev.save();
									} catch (CouchbaseLiteException e) {
										e.printStackTrace();
									}
								}
								requestDownload(resource, downloadIv, resourceProgress);
							} else {
								Toast.makeText(getContext(), "Problem downloading video! Please try again.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					requestDownload(resource, downloadIv, resourceProgress);
				}
			}
		};
		resourceClickLayout.setOnClickListener(iconClickListener);
		final TextView tvUserData = (TextView) singleResourceLayout.findViewById(R.id.resource_userdata);
		resourceProgress.setOnClickListener(iconClickListener);
		downloadIv.setOnClickListener(iconClickListener);

		// Set title
		resourceTitle.setText(resource.getTitle());

        // Display PDF icon if showPdfIcon is true, otherwise display film icon
        if (showPdfIcon) {
            resourceIv.setImageResource(R.drawable.ic_fa_file_pdf_o);
        } else {
            resourceIv.setImageResource(R.drawable.ic_fa_film);
        }



		// Get user data for this resource
		if (getActivity() != null) {
			tvUserData.setText(Utils.printLastAccessedDate(timestamp, getActivity()));
		}

		// Set download icon based on files status
		setStatus(resource.getId(), downloadIv, resourceProgress);

		return singleResourceLayout;
	}

	/**
	 * Find out how many media items there are
	 * 
	 * @param resources The detail list items
	 * @return The number of resources
	 */
	private int getResourceCount(List<DetailListItem> resources) {
		
		// Counts both resources of an item when both are set, and one when only the first is set.
		// An item with only a second resource counts 0. Items (A,B), (C,D) and (E,null) give 5.
		int count = 0;
		
		for (DetailListItem resource : resources) {
			if(resource.getResource1()!=null && resource.getResource2()!=null) {
				// Both items exist, so count as 2
				count+=2;
			} else if(resource.getResource1()!=null) {
				// Count as one
				count++;
			}
		}

		return count;
	}

	/**
	 * Mirror of renderVideos for PDFs, with the PDF icon on each tile. It also returns early when
	 * there is no activity.
	 */
	private void renderPdfs(DetailHolder detailHolder) {

		if (!isAdded() || getActivity() == null) {
			return;
		}

		// Render pdf view
		mPdfHolder.removeAllViews();

		displayResourceCount();

		if (detailHolder.pdfs.size() > 0) {
			
			mPdfHeader.setText(getString(R.string.header_pdfs, getResourceCount(detailHolder.pdfs)));

			if (getParentActivity().isTwoScreen()) {
				
				for (DetailListItem listItem : detailHolder.pdfs) {

					// Create holder that is wide
					LinearLayout sidebySideHolder = new LinearLayout(getActivity());
					sidebySideHolder.setOrientation(LinearLayout.HORIZONTAL);
					sidebySideHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));

                    // First resource
					sidebySideHolder.addView(buildResourceLayout(listItem.getResource1(), listItem.getTimestamp1(), true, true));
					
					// Doing this so cell height for empty element is still the same
					if (listItem.getResource2() != null){
						// Create and add the second layout
						sidebySideHolder.addView(buildResourceLayout(listItem.getResource2(), listItem.getTimestamp2(), true, true));
					} else {
						// We need secondary layout to be exactly the same size, so have an empty layout
						// that has the same layout as downloadable layout
	                	View hiddenLayout = mLayoutInflater.inflate(R.layout.detail_item_single_resource, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
						params.weight = 1.0f;
	                	hiddenLayout.setLayoutParams(params);
	                	hiddenLayout.setVisibility(View.INVISIBLE);
	                	
	                	sidebySideHolder.addView(hiddenLayout);
					}
                    // Add the holder to layout
					mPdfHolder.addView(sidebySideHolder);

				}

			} else {

				// On one pane this hides the video header that renderVideos showed.
				mVideoHeaderLayout.setVisibility(View.GONE);
				mPdfHeaderLayout.setVisibility(View.VISIBLE);
				
				for (DetailListItem listItem : detailHolder.pdfs) {
					// Only one down load to display
					View resourceLayout = buildResourceLayout(listItem.getResource1(), listItem.getTimestamp1(), false, true);
					mPdfHolder.addView(resourceLayout);
				}
			}
		} else {
			if (mIsSplitScreen) {
				// No PDFs, but in split screen, so show suitbale text
                mPdfHeaderLayout.setVisibility(View.VISIBLE);
				mPdfHeader.setText(getString(R.string.no_pdfs));
			} else {
				// No PDFs, hide header
				mPdfHeaderLayout.setVisibility(View.INVISIBLE);
			}
		}
		
	}

    /**
     * Update the pdf resource view to reflect its state (Image)
     * @param resourceID The ID of the resource
     */
	private void updatePdfResource(String resourceID) {

		// Same as updateVideoResource, but the tile is searched for under mPdfHolder.
		if (mDownloadMap != null && mDownloadMap.containsKey(resourceID)) {
			// This resource is being updated, so we should make it look pretty
			int holderID = mDownloadMap.get(resourceID);

			View holder = mPdfHolder.findViewById(holderID);
			if (holder != null) {
                // Found object in detail list with ID
				ImageView downloadIv = (ImageView) holder.findViewById(R.id.resource_download_icon);
				ProgressBar resourceProgress = (ProgressBar) holder.findViewById(R.id.resource_progress);
				setStatus(resourceID, downloadIv, resourceProgress);
			}
		}
	}


	/**
	 * Handles local broadcasts named BroadcastDetail, switching on the BroadcastType extra.
	 * Progress, encryption, limit, cancel and error broadcasts restyle the single resource named
	 * by resourceId, choosing the PDF or video holder by resourceType. A limit broadcast also
	 * shows an alert, and UPDATE_LIVEQUERY restyles every download that has a displayed tile.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			double progress;
			
			// Gets data source from the incoming Intent
			String broadcastType = intent.getStringExtra("BroadcastType");
			String resourceId = intent.getStringExtra("resourceId");
			String type;
			
			// Cleared on every broadcast and set only by a cancel broadcast, so it reflects only
			// the latest one.
			mIsCancelled = false;
			
			if (broadcastType.equals("UPDATE_ENCRYPTION_PROGRESS")) {
				
				final String resourceType = intent.getStringExtra("resourceType");

	            if (!isDetached() && resourceType != null) {

	            	if (resourceType.equals("pdf")) {
	                	updatePdfResource(resourceId);
	                } else if (resourceType.equals("recording")) {
	                    updateVideoResource(resourceId);
	                }
	            }				
			} else if (broadcastType.equals("UPDATE_DOWNLOAD_PROGRESS")) {

				progress = intent.getDoubleExtra("progress",  0);
				type = intent.getStringExtra("resourceType");
				
	            if (!isDetached() && type != null) {

	            	if (type.equals("pdf")) {
	                	updatePdfResource(resourceId);
	                } else if (type.equals("recording")) {
	                    updateVideoResource(resourceId);
	                }
	            }
	            
				DebugHandler.log(this,"Download Progress " + (progress * 100) + "%");
			} else if (broadcastType.equals("UPDATE_DOWNLOAD_EXCEEDED")) {
				
				String exceed = intent.getStringExtra("exceed");
				
				int downloads = intent.getIntExtra("numDownloads", 0);
				int maxDownloads = intent.getIntExtra("maxDownloads", 0);
				type = intent.getStringExtra("resourceType");
				
	            if (!isDetached() && type != null) {

	            	if (type.equals("pdf")) {
	                	updatePdfResource(resourceId);
	                } else if (type.equals("recording")) {
	                    updateVideoResource(resourceId);
	                }
	            }
				
				// The message uses the exceed extra and maxDownloads; the title uses numDownloads.
				showAlert(maxDownloads, downloads, R.string.video_downloads_exceeded_message, exceed);
			} else if (broadcastType.equals("UPDATE_DOWNLOAD_CANCELLED")) {
				
				mIsCancelled = true;
				
				type = intent.getStringExtra("resourceType");
				
	            if (!isDetached() && type != null) {

	            	if (type.equals("pdf")) {
	                	updatePdfResource(resourceId);
	                } else if (type.equals("recording")) {
	                    updateVideoResource(resourceId);
	                }
	            }

				
			} else if (broadcastType.equals("UPDATE_DOWNLOAD_ERROR")) {
				
				type = intent.getStringExtra("resourceType");
				
	            if (type != null) {

	            	if (type.equals("pdf")) {
	                	updatePdfResource(resourceId);
	                } else if (type.equals("recording")) {
	                    updateVideoResource(resourceId);
	                }
	            }
			} else if(broadcastType.equals("UPDATE_LIVEQUERY")){
                // Refresh the download state of every displayed resource
			    if(mDetailHolder!=null){
                    for(ResourceDownload download : getRelevantDownloads()){
                        if(download.getResource().getResource_type()!=null){
                            if(download.getResource().getResource_type().equals("pdf")){
                                updatePdfResource(download.getResourceID());
                            }else if(download.getResource().getResource_type().equals("recording")) {
                                updateVideoResource(download.getResourceID());
                            }
                        }
                    }
                }

            }
		}
	}

    /**
     *
     * @return List of ResourceDownloads for the objects that we're displaying
     */
	private List<ResourceDownload> getRelevantDownloads(){

         // Keeps the model's downloads whose resource id has a tile in mDownloadMap, that is,
         // those built by the last render.
         List<ResourceDownload>  list = new ArrayList<>();
        for(ResourceDownload download : IxvaVikApplication.getModel().getDownloadList()) {
            if (mDownloadMap.containsKey(download.getResourceID())) {
                list.add(download);
            }
        }
        return list;
    }

	/**
	 * Field initialisers create each receiver once per instance, so onResume and onPause always
	 * register and unregister the same object.
	 */
	private DownloadReceiver mDownloadReceiver = new DownloadReceiver();
	
	private ArrayList<String> mNonInlineResourceURIs;
	private ArrayList<PortalItemResourceNode> mResourcesCurrentlyDisplayed;
	
	/**
	 * Maps a resource id to the generated view id of its tile. It is cleared in renderDetail and
	 * filled by buildResourceLayout.
	 */
	private Map<String, Integer> mDownloadMap;
	private boolean mIsDownloading;
	
	private Tree mRootDatasetTree;
	

    /**
     * Show alert with number of downloads that have happened on this portal item
     * @param downloads Number used in the message
     * @param maxDownloads Number used in the title
     * @param resourceId Unused
     */
	private void showAlert(int downloads, int maxDownloads, int resourceId) {

        // Warning with maxDownloads in the title and downloads in the message. OK only closes it;
        // the other button dismisses it and shows the download manager inside the parent activity.
        String title = getString(R.string.video_downloads_title, maxDownloads);
        final String message = getString(R.string.video_downloads_message, downloads);
        mVideoAlert = new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.icon_warning_triangle)
        .setTitle(title)
        .setMessage(message)

        .setPositiveButton(android.R.string.ok,  null)
        .setNegativeButton(R.string.video_downloads_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {              	
                if (mVideoAlert.isShowing()) {
                	mVideoAlert.dismiss();
                }
                
                getParentActivity().displayDownloadManagerFragment();
            }
        }).create();
        
        mVideoAlert.show();
	}

    /**
     * Shows the no-connection alert; does nothing while detached.
     */
    private void showAlertNoInternet() {

        if (getActivity() == null) {
            return;
        }

        mVideoAlert = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon_warning_triangle)
                .setTitle(R.string.snackbar_nointernet)
                .setMessage(R.string.login_error_msg_no_connection)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mVideoAlert.isShowing()) {
                            mVideoAlert.dismiss();
                        }
                    }
                }).create();
        mVideoAlert.show();
    }

	/**
	 * Formats the message resource with the resource text and maxDownloads, and the title with
	 * downloads. The second button shows the download manager inside the parent activity.
	 */
	private void showAlert(int maxDownloads, int downloads, int resourceId, String resource) {
		
		if (getActivity() == null) {
			return;
		}

        final String message = getString(resourceId, resource, maxDownloads);
        mVideoAlert = new AlertDialog.Builder(getActivity()) 
        .setIcon(R.drawable.icon_warning_triangle)
        .setTitle(getString(R.string.video_downloads_title, downloads))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok,  null)
        .setNegativeButton(R.string.video_downloads_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {              	
                if (mVideoAlert.isShowing()) {
                	mVideoAlert.dismiss();
                }
                
                getParentActivity().displayDownloadManagerFragment();
            }
        }).create();
        
        mVideoAlert.show();
	}

    /**
     *  Alert that user should see after attemtping to download file more than once
     */
	private void showAlert(int downloads, int maxDownloads, PortalItemResourceNode item, int title, int message) {
		
		// Formats the message with the item's title and downloads, and the title with
		// maxDownloads. The second button starts DownloadManagerActivity, unlike the other
		// variants.
		if (getActivity() == null) {
			return;
		}

		Resources res = getResources();
		String strMessage = String.format(res.getString(message), item.getTitle(), downloads);
		String strTitle =  String.format(res.getString(title), maxDownloads);
        mVideoAlert = new AlertDialog.Builder(getActivity()) 
        .setIcon(R.drawable.icon_warning_triangle)
        .setTitle(strTitle)
        .setMessage(strMessage)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {           	
                if (mVideoAlert.isShowing()) {
                	mVideoAlert.dismiss();
                }
            }
        })
        .setNegativeButton(R.string.video_downloads_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {              	
                if (mVideoAlert.isShowing()) {
                	mVideoAlert.dismiss();
                }
                
                startActivity(new Intent(getActivity(), DownloadManagerActivity.class));
            }
        }).create();
        
        mVideoAlert.show();
	}

	/**
	 * Starts ResourceDownloadService with the resource id through the parent activity; does
	 * nothing while detached.
	 */
	private void requestDownload(String resourceId) {
		
		if (getActivity() == null) {
			return;
		}

        Intent intent = new Intent(getActivity(), ResourceDownloadService.class);
		intent.putExtra("resourceId", resourceId);
        getParentActivity().startService(intent);

	}

    /**
     * Starts, cancels or deletes the download of a resource, depending on its current state
     * @param resource The resource
     * @param iconIv The download icon
     * @param progressBar The download progress bar
     */
    private void requestDownload(PortalItemResourceNode resource, ImageView iconIv, ProgressBar progressBar) {

        // Acts on the resource's current state in the model's download map. With no entry, a new
        // download is started through the presenter. Status 1 or 2 with progress below 1 is marked
        // cancelled with status 17 and saved; progress of 1 or more changes nothing. Status 4, 16
        // or 17 picks an icon by whether the service is running and downloads again. Status 8
        // deletes the download document and the stored file. Any other status does nothing.
        ResourceDownload resourceDownload = null;
        String resourceID = resource.getId();
        if(IxvaVikApplication.getModel().getDownloadMap()!=null && IxvaVikApplication.getModel().getDownloadMap().containsKey(resourceID)) {
            resourceDownload = IxvaVikApplication.getModel().getDownloadMap().get(resourceID);
        }

        if (resourceDownload == null) {
            downloadItem(resource);
        } else {
            switch (resourceDownload.getStatus()) {

                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    if (resourceDownload.getProgress() < 1) {

                    	// Was downloading, so signal this file to cancel
                        resourceDownload.setCancel(true);
                        resourceDownload.setStatus(ResourceDownload.STATUS_CANCELLED);
                        try {
                            resourceDownload.update(); // database can throw exception
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        } finally {
                            // Set image to cloud again as it was downloading
                            iconIv.setImageResource(R.drawable.ic_cloud_download);
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                    }
                    break;

				case DownloadManager.STATUS_PAUSED:
				case DownloadManager.STATUS_FAILED:
                case ResourceDownload.STATUS_CANCELLED:

					if ( isDownloadServiceRunning()) {
						iconIv.setImageResource(R.drawable.ic_media_pause);
					} else {
                        iconIv.setImageResource(R.drawable.ic_action_stop);

                    }

					downloadItem(resource);
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:

                    // Delete the download document
                    try {
                        // The document is deleted only when it exists and has a current revision.
                        // The file is then removed from app storage by its stored name.
                        if (!(resourceDownload.getDocument() == null || resourceDownload.getDocument().getCurrentRevision() == null)) {
                            resourceDownload.getDocument().delete();
                        }
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }

                    // Need to get local file, and deleted it
                    if (getActivity() != null) {
                        // Get file from path
                        File dir = getActivity().getFilesDir();
                        final File file = new File(dir, resourceDownload.getFileName());
                        file.delete();
                        iconIv.setImageResource(R.drawable.ic_cloud_download);
                    }

                    break;
            }
		}
	}

	/**
	 * Returns last_viewed with the display date when the timestamp has an access date, and
	 * never_viewed otherwise, including for a null timestamp.
	 */
	private String printUserdata(PortalItemResourceTimestamp timestamp) {
		
		String lastAccessDate;
		String userdata;
		
		if (timestamp != null) {
			// There is user data to show
			lastAccessDate = timestamp.getLast_access_date(); 
		} else {
			lastAccessDate = null;
		}
			
		if (lastAccessDate != null) {
			userdata = String.format((getResources().getString(R.string.last_viewed)), Utils.getNiceDateString(lastAccessDate));
		} else {
			userdata = getParentActivity().getString(R.string.never_viewed);
		}
		
		return userdata;
		
	}
	/**
	 * Displays nice text message to user depending on when the resource was accessed
	 * @param listItem The detail list item
	 * @param firstResource Whether is first resource or not
	 * @return The text to display
	 */
	private String printLastAccessedDate(DetailListItem listItem, boolean firstResource) {
		// Sorts the time since last access into buckets: under 2 minutes, 1 hour, 2, 24, 48, 72
		// and 96 hours, then over 96 hours. Ninety minutes is 5,400,000 ms, which is at least
		// TIME_1H (3,600,000) but below TIME_2H (7,200,000), so it gives viewed_less_2h. No
		// timestamp or access date gives viewed_not. Exactly 345,600,000 ms matches no branch and
		// returns null.
		String strElapsedDate;
		Date dateLastAccess = null;
		Date dateCurrentDate = Calendar.getInstance().getTime();
		String timestamp;
		
		PortalItemResourceTimestamp item;
		if (firstResource) {
			item = listItem.getTimestamp1();
		} else {
			item = listItem.getTimestamp2();
		}
		
		if (item != null && item.getLast_access_date() != null) {
			timestamp = item.getLast_access_date();
			dateLastAccess = Utils.getNiceDate(timestamp);
		} else {
			strElapsedDate = getString(R.string.viewed_not);
			return strElapsedDate;
		}

		long mills = dateCurrentDate.getTime() - dateLastAccess.getTime();

		if (mills < TIME_2M) { // 2 minutes
			strElapsedDate = getString(R.string.viewed_less_2m);
		} else if (mills < TIME_1H) { // 60min
			strElapsedDate = getString(R.string.viewed_less_60m);
		} else if (mills < TIME_2H) { // 2Hrs
			strElapsedDate = getString(R.string.viewed_less_2h);
		} else if (mills < TIME_24H) { // 24hrs
			strElapsedDate = getString(R.string.viewed_less_24h);
		} else if (mills < TIME_48H) {
			strElapsedDate = getString(R.string.viewed_less_48h);
		} else if (mills < TIME_72H) {
			strElapsedDate = getString(R.string.viewed_less_72h);
		} else if (mills < TIME_96H) {
			strElapsedDate = getString(R.string.viewed_less_96h);
		} else if (mills > TIME_96H) { // 96Hrs
			strElapsedDate = getString(R.string.viewed_over_96h);
		} else {
			strElapsedDate = null;
		}

		return strElapsedDate;
	}

	/**
	 * Only stores the value; nothing is fetched until updateResourceList or onResume runs.
	 */
	public void setDetailType(int detailType) {
		mDetailType = detailType;
	}

	public void setCurrentDisplayedNode(PortalItemBaseNode node) {
		mCurrentDisplayedNode = node;
	}

	/**
	 * Re-render the detail whenever the download view changes
	 */
	public void setupDownloadLiveQuery() {
		// Builds a live query on the download database's "downloadview" once per instance, first
		// creating the view through DBUtils when it has no rows. Each change event from this query
		// redraws the cached detail holder, but only after a detail has been displayed.
		try {
			Database database = IxvaVikApplication.getDatabase("download");
			if (mResourceDownloadLiveQuery == null) {
				com.couchbase.lite.View downloadView = database.getView("downloadview");
				if (downloadView.getTotalRows() <= 0) {
					DBUtils.createDownloadView(database);
					downloadView = database.getView("downloadview");
				}
				mResourceDownloadLiveQuery = downloadView.createQuery().toLiveQuery();
				mResourceDownloadLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
					@Override
					public void changed(LiveQuery.ChangeEvent event) {
						if (event.getSource().equals(mResourceDownloadLiveQuery) && mDetailHolder != null) {
							renderDetail(mDetailHolder);
						}
					}
				});
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
	}

    /**
     * Define call back behavior for when take action for when a new current detail object
     * is created
     */
	public interface DetailChangedListener {
		/**
		 * Callback for a newly chosen node and its detail type.
		 */
		public void onDetailChanged(PortalItemBaseNode node, int type);
	}

	/**
	 * Built so that activity can get a titlename when menu selections are
	 * changed.
	 */
	public interface TitleChangedListener {
		/**
		 * Receives the breadcrumb list of nodes when the title should change.
		 */
		public void titleChanged(ArrayList<PortalItemBaseNode> breadCrumbs);
	}
	
	/**
	 * RecyclerView adapter over DetailListItem, with the item's type as the view type. Both types
	 * inflate detail_item_text; type 1 is bound as plain text and type 2 as HTML. The list passed
	 * in is kept and changed by updateList, not copied.
	 */
	public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> implements FragmentMasterList.IViewHolderClicks {
		
		private List<DetailListItem> mDataset;


		public DetailAdapter(List<DetailListItem> dataSet) {
			mDataset = dataSet;
		}
		
		@Override
		public DetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			View v = null;
			
			switch (viewType) {
			
			case 1:
				v = LayoutInflater.from(getActivity()).inflate(R.layout.detail_item_text, parent, false);
				break;
				
			default:
				v = LayoutInflater.from(getActivity()).inflate(R.layout.detail_item_text, parent, false);
				break;
			
			}
			return new ViewHolder(v, viewType, this);
		}

		@Override
		public int getItemViewType(int position) {
			return mDataset.get(position).getType();
		}
		
		@Override
		public void onBindViewHolder(DetailAdapter.ViewHolder holder, int position) {
			
			DetailListItem item = mDataset.get(position);
			int viewType = item.getType();
			
			switch (viewType) {
			
			case 1:

				holder.text.setText(item.getText());
				break;
				
			case 2:

				holder.text.setText(Html.fromHtml(item.getText()));
				break;
			
			}
			
		}

        /**
         *
         * @param newDataset New list that holds our current list
         */
		public void updateList(List<DetailListItem> newDataset) {

			// Overwrites the positions both lists share, using notifyItemChanged, then removes
			// surplus rows from the end or appends new ones. Going from 5 items to 3 changes rows
			// 0–2 and removes 4, then 3. Going from 2 to 4 changes rows 0–1 and inserts 2 and 3.
			if (mDataset.size() > newDataset.size()) {
				
				for (int i = 0; i < newDataset.size(); i++) {
					DetailListItem newItem = newDataset.get(i);

					mDataset.set(i, newItem);
					notifyItemChanged(i);																	
				}
				
				while (mDataset.size() > newDataset.size()) {
					int pos = mDataset.size()-1;
					mDataset.remove(pos);
					notifyItemRemoved(pos);
				}
			} else if (mDataset.size() < newDataset.size()) {
				for (int i = 0; i < newDataset.size(); i++) {
					DetailListItem newItem = newDataset.get(i);
					if (i >=  mDataset.size()) {
						mDataset.add(newItem);
						notifyItemInserted(i);
					} else {
						mDataset.set(i, newItem);
						notifyItemChanged(i);						
					}
				}				
			} else {
				for (int i = 0; i < newDataset.size(); i++) {
					DetailListItem newItem = newDataset.get(i);
						mDataset.set(i, newItem);
						notifyItemChanged(i);
				}
			}
			
		}
		
        /**
         * Binds detail_text for types 1 and 2 and forwards clicks to the listener with the layout
         * position. For any other type, text stays null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        	
        	public int type;
			public TextView text;
			public FragmentMasterList.IViewHolderClicks listener;
			
			public ViewHolder(View v, int type, FragmentMasterList.IViewHolderClicks listener) {
                super(v);
                this.type = type;
                this.listener = listener;
                switch (type) {
                case 1:
                	text = (TextView) v.findViewById(R.id.detail_text);
                	break;
                case 2:
                	text = (TextView) v.findViewById(R.id.detail_text);
                	break;
                }
                v.setOnClickListener(this);  
            }
			
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, this, this.getLayoutPosition());				
			}
        }

		/**
		 * Click target for every view holder; the body is empty, so item clicks have no effect.
		 */
		@Override
		public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
			
		}

		@Override
		public int getItemCount() {
			return mDataset.size();
		}

    }	

    /**
     * Plain holder for a test configuration with its completion flag, draft test id and last
     * score.
     */
    public static class MultiParentTest {
        private PortalItemResourceNode mTestConfig;
        private boolean mCompletedTests;
        private String mDraftTestID;
        private Integer mLastScore;

        public PortalItemResourceNode getTestConfig() {
            return mTestConfig;
        }

        public void setTestConfig(PortalItemResourceNode testConfig) {
            this.mTestConfig = testConfig;
        }

        public boolean isCompletedTests() {
            return mCompletedTests;
        }

        public void setCompletedTests(boolean completedTests) {
            this.mCompletedTests = completedTests;
        }

        public String getDraftTestID() {
            return mDraftTestID;
        }

        public void setDraftTestID(String draftTestID) {
            this.mDraftTestID = draftTestID;
        }

        public Integer getLastScore() {
            return mLastScore;
        }

        public void setLastScore(Integer lastScore) {
            this.mLastScore = lastScore;
        }
    }

    /**
     * Registered for DATA_CHANGE in onResume; the DATA_CHANGE_QUERY_NAME extra picks what to
     * refresh. Bookmarks refill the list, helpdesks redraw the list, and progress or timestamp
     * changes re-fetch the detail.
     */
    private DataChangeReceiver mDataChangeReceiver = new DataChangeReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String queryName = intent.getStringExtra("DATA_CHANGE_QUERY_NAME");

            if (queryName.equals("bookmarks")) {
                bookmarksDataChangedLocally();
            } else if (queryName.equals("helpdesks")) {
                if (adapterHelpdesk != null) {
                    // the model holds a new list now: refill the one the adapter and its rows read
                    List<HelpdeskTickets> tickets = new ArrayList<>(IxvaVikApplication.getModel().getHelpdeskTickets());
                    adapterHelpdesk.clear();
                    adapterHelpdesk.addAll(tickets);
                }
            } else if (queryName.equals("progress")) {
                progressDataChanged();
            } else if (queryName.equals("timestamp")) {
                timestampDataChangedLocally();
            }
        }
    };

    /**
     * Runs the base receiver's handling first, then refreshes the resource views.
     */
    PortalSelectionActivity.ReplicationCompleteReceiver mReplicationReceiver = new PortalSelectionActivity.ReplicationCompleteReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            refreshResourceViews();
        }
    };

}
