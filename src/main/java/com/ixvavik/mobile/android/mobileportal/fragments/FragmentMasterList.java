/*
 * Shows a course sitting's menu tree as a RecyclerView list of nodes and resources, and drives the
 * detail pane when a row is tapped. A model selection change calls changeCurrentNode, which loads
 * the node document into the model, asks ContentPresenter to rebuild the list, and starts a
 * FetchNode whose result arrives in fetchedNode. The presenter answers through displayList or
 * updateList, which reorder the rows and bind them to MenuListAdapter. Row taps go from ViewHolder
 * to the adapter, which marks matching notifications visited and then routes by row type to the
 * presenter or to the activity's detail pane. The fragment, the Model and the activity's
 * structural node id share the current-node state, and the data-change receiver is registered only
 * between onResume and onPause.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.IxvaVikActivity;
import com.ixvavik.mobile.android.mobileportal.coursecontent.ContentModule;
import com.ixvavik.mobile.android.mobileportal.coursecontent.ContentPresenter;
import com.ixvavik.mobile.android.mobileportal.coursecontent.ContentView;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.DataChangeReceiver;
import com.ixvavik.mobile.android.mobileportal.databases.FetchNode;
import com.ixvavik.mobile.android.mobileportal.databases.FetchNodeListener;
import com.ixvavik.mobile.android.mobileportal.databases.MenuNodeChangedListener;
import com.ixvavik.mobile.android.mobileportal.databases.TreeNode;
import com.ixvavik.mobile.android.mobileportal.model.Model;
import com.ixvavik.mobile.android.mobileportal.objects.DetailListFilter;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Serves as the presenter's ContentView, as the FetchNode callback target, and as the Model's
 * listener for menu selection and menu-node changes; the Model listeners are attached in
 * onActivityCreated.
 */
public class FragmentMasterList extends BaseFragment implements Model.MenuSelectionChangedInterface, AdapterView.OnItemClickListener, FetchNodeListener, MenuNodeChangedListener, ContentView {

	public static final String TAG = "FragmentMasterList";
	public static final String LOGTAG = "Robin";

	/**
	 * Bundle key under which onSaveInstanceState stores mCurrentlySelectedIndex.
	 */
	private static final String INDEX = "index";

	private static final int DEFAULT_LIST_POSITION = 1;
	private static final int LEVEL_ZERO = 0;
	private static final int LEVEL_ONE = 1;


	@Inject ContentPresenter mPresenter;

	private String mRootNodeId; // node representing the current sitting
	private int mCurrentlySelectedIndex;
	/**
	 * Set by fetchedNode and by structural row clicks; read when saving state, by the data-change
	 * receiver (which refreshes only when it is non-null), by updateResourceView and by
	 * getHierarchyOfNodes, which requires it to be set.
	 */
	private PortalItemBaseNode mCurrentNode;
	private RecyclerView mListView;
	// array of menu items displayed in the master list (with parents, children and resource nodes)
	ArrayList<MenuListItem> mContentList;
	// node ID read from the savedInstanceState
	private String mNodeFromSavedState;
	// determines which type of view is currently displayed in the detail pane
	private int mDetailType;
	/**
	 * Stays null until the presenter first calls displayList or updateList; findListItem and
	 * getResourceCount check for null, but refreshList needs it to exist.
	 */
	private MenuListAdapter mListAdapter;

	// history stack used for switching between list levels
	private Stack<MenuListItem> history;

	/**
	 * Read from the model each time the view is created and held by reference, so setVisited
	 * changes made on a click land on the model's own items.
	 */
	private List<NotificationItems> notificationItems;
	/**
	 * Notified only from updateResourceView, and only while the activity's detail pane shows the
	 * resources type.
	 */
	private FragmentMasterListResources.DetailChangedListener mDetailChangedListener;

	private int count;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across configuration changes while its view is
		// rebuilt, which is why the list fields are re-created in onActivityCreated rather than
		// here.
		setRetainInstance(true);
	}

	@Override
	protected List<Object> getModules() {
		// The single module binds this fragment as the ContentView that the injected presenter
		// talks to.
		return Arrays.asList((Object) new ContentModule(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_master_list, null);
		mListView = (RecyclerView) v.findViewById(R.id.master_list_view);
		notificationItems = IxvaVikApplication.getModel().getNotifications();
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both collections start empty each time the activity is created, so until the presenter
		// delivers a list, tapped positions cannot index into mContentList.
		mContentList = new ArrayList<>();

		history = new Stack<>();

		updateHomeButton();

		setHasOptionsMenu(true);

		// Registering here makes the Model call onSelectionChanged and menuNodeChanged, which are
		// the entry points for loading and refreshing the list.
		IxvaVikApplication.getModel().setMenuSelectionChanged(this);
		IxvaVikApplication.getModel().setMenuNodeChangedListener(this);

		mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// addItemDecoration adds another decoration on every call, so this runs once per activity
		// creation together with the layout manager setup.
		mListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, true));

		// When a sitting is selected and the activity has no structural node yet, it is seeded
		// with the sitting's start menu id, so the first onSelectionChanged has a node to load.
		if(IxvaVikApplication.getModel().getSelectedSitting() != null && getParentActivity() != null)
			if(getParentActivity().getStructuralNodeId() == null)
				getParentActivity().setStructuralNodeId(IxvaVikApplication.getModel().getSelectedSitting().getStartMenuID());

		DebugHandler.log(this, "onActivityCreated fired");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both values are written only once a current node exists; a fragment that has not yet
		// fetched or selected a node saves nothing of its own.
		if (mCurrentNode != null) {
			savedInstanceState.putString("FragmentMasterList", mCurrentNode.getId());
			savedInstanceState.putInt(INDEX, mCurrentlySelectedIndex);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app. This
		// registration must stay paired with the unregister in onPause, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		ContextCompat.registerReceiver(getActivity(), mDataChangeReceiver, new IntentFilter("DATA_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mDataChangeReceiver);
		super.onPause();
	}

	private DataChangeReceiver mDataChangeReceiver = new DataChangeReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugHandler.log(this, "DataChangeReceiver fired");

			// only menu node changes require the list to be refreshed
			String queryname = intent.getStringExtra("DATA_CHANGE_QUERY_NAME");
			// The broadcast is expected to carry the DATA_CHANGE_QUERY_NAME extra. Only "menuNode"
			// changes rebuild the rows, and only when a current node exists, because
			// updateResourceView hands mCurrentNode to the detail listener.
			if (queryname.equals("menuNode") && mCurrentNode != null) {
				refreshList();
			}
		}
	};

	public void setDetailChangedListener(FragmentMasterListResources.DetailChangedListener listener) {
		mDetailChangedListener = listener;
	}


	/**
	 * Casts to IxvaVikActivity to reach the support action bar. It runs on activity creation and
	 * on every refreshList, so the up affordance is restored after each refresh.
	 */
	private void updateHomeButton() {
		if (getActivity() != null) {
			((IxvaVikActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((IxvaVikActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home/up item is consumed here with no further action, so it never reaches the
			// superclass handling.
			case android.R.id.home:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean onBackPressed() {
		// we can override the default back button behaviour here if we want
		return true;
	}

	public void pushHistoryStack(final TreeNode lTreeNode, final int detailPaneViewID) {
	}

	/**
	 * Marks as visited every unvisited notification whose badge document ids contain the tapped
	 * node's id, and saves each one with update(); a failed save is printed and the loop goes on.
	 * Example: with notifications A (visited) and B (ids x, y), tapping node y marks and saves B
	 * and skips A. Rows without a node are ignored. The position indexes mContentList, which holds
	 * the same order as the adapter's list.
	 */
	private void itemClick(int position) {
		if (mContentList.get(position).getNode() != null && notificationItems != null) {
			for (int i = 0; i < notificationItems.size(); i++) {
				if (!notificationItems.get(i).getVisited()) {
					for (String id : notificationItems.get(i).getBadge_on_docIDs()) {
						if (id.equals(mContentList.get(position).getNode().getId())) {
							notificationItems.get(i).setVisited(true);
							try {
								notificationItems.get(i).update();
							} catch (CouchbaseLiteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * notifyDataSetChanged rebinds every row from the adapter's current dataset before the detail
	 * pane and the home button are brought up to date.
	 */
	protected void refreshList() {
		mListAdapter.notifyDataSetChanged();
		updateResourceView();
		updateHomeButton();
	}


	private void updateResourceView() {

		if (getParentActivity() == null) return;

		// update the detail pane, if required
		if (mDetailChangedListener != null && getParentActivity().getDetailFragmentType().equals(CourseContentActivity.TYPE_RESOURCES)) {
			mDetailChangedListener.onDetailChanged(mCurrentNode, mDetailType);
		}
	}


	/**
	 * Builds the path from the sitting's root down to the current node. Each ancestor is fetched
	 * from the sitting database through the first parent id and inserted at index 0, so the result
	 * ends up ordered root first. Example: current C with parent B, B with parent A, and A with no
	 * valid parent gives [A, B, C]. The walk stops early when a fetch returns null or a node has
	 * no parent list. It requires mCurrentNode and a selected sitting.
	 */
	public ArrayList<PortalItemBaseNode> getHierarchyOfNodes() {
		ArrayList<PortalItemBaseNode> lReverseNodeList = new ArrayList<>();
		PortalItemBaseNode lNode = DBUtils.fetchNodeFromDb(mCurrentNode.getId(), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
		if (lNode == null) return lReverseNodeList;
		lReverseNodeList.add(0, lNode);
		while (lNode.hasAValidParent()) {
			lNode = DBUtils.fetchNodeFromDb(lNode.getParent_IDs().get(0), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
			if (lNode == null) break;
			lReverseNodeList.add(0, lNode);
			if (lNode.getParent_IDs() == null) break;
		}
		return lReverseNodeList;
	}

	/**
	 * Only sets the field; callers that also need the model or the activity updated do that
	 * separately.
	 */
	private void setCurrentNode(PortalItemBaseNode node) {
		this.mCurrentNode = node;
	}

	public void highlightListItem(int position) {
	}

	@Override
	public void onSelectionChanged(boolean showHome) {
		if (getParentActivity() != null) {
			changeCurrentNode(getParentActivity().getStructuralNodeId(), showHome);
		}
	}

	/**
	 * First loads the document for the id from the sitting's database and, if it has a current
	 * revision, makes it the model's current node; otherwise it logs the missing id to the debug
	 * log and Crashlytics. The second half runs even when the load failed: it asks the presenter
	 * to rebuild the list around the matching displayed row and fetches the node again through
	 * FetchNode. A null id does nothing.
	 */
	public void changeCurrentNode(String node, boolean showHome) {
		try {
			if (node != null) {
				if (IxvaVikApplication.getModel() != null && IxvaVikApplication.getModel().getSelectedSitting() != null && IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName() != null) {
					Document doc = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName()).getDocument(node);
					// A document without a current revision is treated as absent, and the model's
					// current node is left as it was.
					if (doc != null && doc.getCurrentRevision() != null) {
						PortalItemBaseNode newNode = new PortalItemBaseNode(doc);
						IxvaVikApplication.getModel().setCurrentNode(newNode);
					} else {
						DebugHandler.log(this, "No doc found in couch for id: " + node);
						Crashlytics.log("No doc found in couch for id: " + node);
					}
				}
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}

		if (node != null) {
			// This is null when the id is not among the rows now shown or the adapter does not
			// exist yet, and the presenter receives that null as the clicked item.
			MenuListItem listItem = findListItem(node);
			if (getParentActivity() != null) {
				mPresenter.refreshList(IxvaVikApplication.getModel().getSelectedSitting(), listItem, IxvaVikApplication.getModel().getSelectedSitting().getReadableName(), getParentActivity().isTwoScreen(), node);
				// This fragment is passed as the FetchNodeListener, so the fetched node comes back
				// through fetchedNode, which sets mCurrentNode and refreshes the list.
				new FetchNode(this, IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName()).execute(node);
			}
		}
	}

	/**
	 * A linear scan of the adapter's live dataset that compares node ids; the first match wins and
	 * rows without a node are skipped.
	 */
	private MenuListItem findListItem(String id) {
		if (id != null && mListAdapter != null) {
			for (MenuListItem item : mListAdapter.getDataset()) {
				if (item.getNode() != null && item.getNode().getId().equals(id)) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getActivity() != null) {
			DrawerLayout navigationDrawer = ((CourseContentActivity) getActivity()).getNavigationDrawer();
			if (navigationDrawer != null) navigationDrawer.closeDrawers();
		}

		if (mContentList.get(position).getNode() != null && notificationItems != null) {
			for (int i = 0; i < notificationItems.size(); i++) {
				if (!notificationItems.get(i).getVisited()) {
					for (String id1 : notificationItems.get(i).getBadge_on_docIDs()) {
						if (id1.equals(mContentList.get(position).getNode().getId())) {
							notificationItems.get(i).setVisited(true);
							try {
								notificationItems.get(i).update();
							} catch (CouchbaseLiteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

	}


	@Override
	public void fetchedNode(PortalItemBaseNode portalItemBaseNode) {
		// Keeps the fragment and the activity's structural id in step with the fetched node.
		// refreshList then needs the adapter that displayList or updateList creates.
		mCurrentNode = portalItemBaseNode;
		if (getParentActivity() != null)
			getParentActivity().setStructuralNodeId(portalItemBaseNode.getId());
		setCurrentNode(portalItemBaseNode);
		refreshList();
	}

	@Override
	public void menuNodeChanged() {
		refreshList();
	}


	/**
	 * Binds MenuListItem rows by their type and acts as the IViewHolderClicks target for every
	 * ViewHolder it creates, so all row taps pass through its onItemClick.
	 */
	public class MenuListAdapter extends RecyclerView.Adapter<MenuListAdapter.ViewHolder> implements IViewHolderClicks{

		private List<MenuListItem> mDataset;


		// Provide a suitable constructor (depends on the kind of dataset)
		public MenuListAdapter(List<MenuListItem> myDataset) {
			// Keeps the caller's list by reference; the fragment's mContentList is a separate copy
			// in the same order.
			this.mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// create a new view
			View lListItem;
			// viewType is the MenuListItem type returned by getItemViewType. TEXT and HTML rows
			// share item_text, PARENT and ROOT rows share item_parent, and any other type falls
			// back to list_item.
			switch (viewType) {
				case MenuListItem.PARENT_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_parent, parent, false);
					break;
				case MenuListItem.CHILD_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_child, parent, false);
					break;
				case MenuListItem.TEXT_RESOURCE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_text, parent, false);
					break;
				case MenuListItem.PDF_RESOURCE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_pdfs, parent, false);
					break;
				case MenuListItem.QUIZ_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_questions, parent, false);
					break;
				case MenuListItem.VIDEO_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_videos, parent, false);
					break;
				case MenuListItem.HTML_RESOURCE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_text, parent, false);
					break;
				case MenuListItem.CURRENT_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_current, parent, false);
					break;
				case MenuListItem.ROOT_NODE:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_parent, parent, false);
					break;
				case MenuListItem.SUBHEADER:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_subheader, parent, false);
					break;
				default:
					lListItem = LayoutInflater.from(getActivity()).inflate(
							R.layout.list_item, parent, false);
					break;
			}

			// The type is passed so the holder looks up only the views that exist in that layout.
			return new ViewHolder(lListItem, this, viewType);
		}

		public void updateList(List<MenuListItem> items) {
			// Replaces the reference without notifying observers; the fragment's updateList
			// follows this with swapAdapter so the RecyclerView rebinds from the new list.
			this.mDataset = items;
		}


		@Override
		public int getItemViewType(int position) {
			// View types therefore equal the MenuListItem type constants, which is what the
			// switches in onCreateViewHolder and ViewHolder rely on.
			return mDataset.get(position).getType();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			MenuListItem menuItem = mDataset.get(position);
			// Every type except PARENT_NODE and CURRENT_NODE is flagged as indented.
			if (menuItem.getType() != MenuListItem.PARENT_NODE && menuItem.getType() != MenuListItem.CURRENT_NODE) {
				holder.isIndented = true;
			} else {
				holder.isIndented = false;
			}

			holder.offsetMultiplier = menuItem.getOffsetMultiplier();
			int smallSpacing = getResources().getDimensionPixelSize(R.dimen.padding_standard);

			int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.padding_small);
			int listItemSpacing = getResources().getDimensionPixelSize(R.dimen.padding_large);
			// The indent grows by one padding_small step per offset level. Example: with
			// padding_small at 8 px and an offset multiplier of 2, listIndent is 8 + 2 × 8 = 24
			// px, and a child row's left padding becomes 24 plus padding_large.
			int listIndent = horizontalPadding + menuItem.getOffsetMultiplier() * (horizontalPadding);
			int bigSpacing = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			switch (menuItem.getType()) {
				case MenuListItem.PARENT_NODE:
					holder.title.setText(menuItem.getNode().getTitle());
					// Parent, current and subheader rows pad only the title view; the other types
					// pad the whole row through parentView.
					holder.title.setPadding(listIndent + listItemSpacing, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.CHILD_NODE:
					holder.title.setText(menuItem.getNode().getTitle());
					holder.pdfsCount.setText(String.valueOf(menuItem.getNumPDFs()));
					holder.videosCount.setText(String.valueOf(menuItem.getNumVideos()));
					holder.questionsCount.setText(String.valueOf(menuItem.getNumQuestions()));
					// A zero count hides both the number and its icon. The else branches restore
					// visibility because recycled child holders may carry a hidden state from an
					// earlier row.
					if (menuItem.getNumPDFs() == 0) {
						holder.pdfsCount.setVisibility(View.GONE);
						holder.pdfsIcon.setVisibility(View.GONE);
					} else {
						holder.pdfsCount.setVisibility(View.VISIBLE);
						holder.pdfsIcon.setVisibility(View.VISIBLE);
					}
					if (menuItem.getNumVideos() == 0) {
						holder.videosCount.setVisibility(View.GONE);
						holder.videosIcon.setVisibility(View.GONE);
					} else {
						holder.videosCount.setVisibility(View.VISIBLE);
						holder.videosIcon.setVisibility(View.VISIBLE);
					}
					if (menuItem.getNumQuestions() == 0) {
						holder.questionsCount.setVisibility(View.GONE);
						holder.questionsIcon.setVisibility(View.GONE);
					} else {
						holder.questionsCount.setVisibility(View.VISIBLE);
						holder.questionsIcon.setVisibility(View.VISIBLE);
					}
					holder.parentView.setPadding(listIndent + listItemSpacing, smallSpacing, listItemSpacing, smallSpacing);
					break;
				case MenuListItem.PDF_RESOURCE:
					holder.number.setText(String.valueOf(menuItem.getNumPDFs()));
					// PDF, quiz and video rows get an extra padding_xlarge on the left so they sit
					// deeper than text rows at the same offset.
					holder.parentView.setPadding(bigSpacing + listIndent, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.QUIZ_NODE:
					holder.line2.setText(String.valueOf(menuItem.getNumQuestions()));
					holder.parentView.setPadding(bigSpacing + listIndent, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.VIDEO_NODE:
					holder.number.setText(String.valueOf(menuItem.getNumVideos()));
					holder.parentView.setPadding(bigSpacing + listIndent, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.TEXT_RESOURCE:
					holder.title.setText(menuItem.getDisplayText());
					holder.parentView.setPadding(listIndent + listItemSpacing, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.HTML_RESOURCE:
					// The title is set only when HTML text exists.
					if (menuItem.getHtmlText() != null) {
						holder.title.setText(menuItem.getHtmlText());
					}
					holder.parentView.setPadding(listIndent + listItemSpacing, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.CURRENT_NODE:
					// Current rows without a node fall back to the item's display text.
					if (menuItem.getNode() != null) {
						holder.title.setText(menuItem.getNode().getTitle());
					} else {
						holder.title.setText(menuItem.getDisplayText());
					}
					holder.title.setPadding(listIndent + listItemSpacing, listItemSpacing, listItemSpacing, listItemSpacing);
					break;
				case MenuListItem.ROOT_NODE:
					// Root rows get a title only; their padding is left as the layout defines it.
					holder.title.setText(menuItem.getTitle());
					break;
				case MenuListItem.SUBHEADER:
					String label = null;
					// With no node label, the subsections string is shown. isSubHeader is never
					// reset, but holders are pooled by view type, so a subheader holder only ever
					// binds subheader rows.
					if (menuItem.getNodeLabel() != null) {
						label = menuItem.getNodeLabel();
					}
					if (label == null) {
						holder.title.setText(R.string.subsections);
					} else {
						holder.title.setText(label);
					}

					holder.title.setPadding(listIndent + listItemSpacing, listItemSpacing, listItemSpacing, listItemSpacing);
					holder.isSubHeader = true;
					break;
			}
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return mDataset.size();
		}

		public List<MenuListItem> getDataset() {
			// Returns the live list, so findListItem and getResourceCount see whatever updateList
			// last installed.
			return mDataset;
		}

		@Override
		public void onItemClick(View v, RecyclerView.ViewHolder viewHolder, int position) {

			// itemClick runs first for every row type, and its position indexes mContentList,
			// which must therefore keep the same order as mDataset.
			MenuListItem clickedItem = mDataset.get(position);
			itemClick(position);

			switch (clickedItem.getType()) {
				// Structural rows ask the presenter to rebuild around the clicked item with a null
				// node id and record it as the current node. Current-node rows leave the model and
				// the activity's structural id unchanged, while parent and child rows update both.
				// In two-pane mode the detail pane shows the node with filter NONE.
				case MenuListItem.CURRENT_NODE:
					if (getParentActivity() != null) {
						mPresenter.refreshList(IxvaVikApplication.getModel().getSelectedSitting(), clickedItem, IxvaVikApplication.getModel().getSelectedSitting().getReadableName(), getParentActivity().isTwoScreen(), null);
						setCurrentNode(clickedItem.getNode());
						if (getParentActivity().isTwoScreen()) {
							getParentActivity().onDetailChanged(clickedItem.getNode(), DetailListFilter.NONE);
						}
						mDetailType = DetailListFilter.NONE;
					}
					break;
				case MenuListItem.PARENT_NODE:
					if (getParentActivity() != null) {
						mPresenter.refreshList(IxvaVikApplication.getModel().getSelectedSitting(), clickedItem, IxvaVikApplication.getModel().getSelectedSitting().getReadableName(), getParentActivity().isTwoScreen(), null);
						setCurrentNode(clickedItem.getNode());
						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getNode());
						getParentActivity().setStructuralNodeId(clickedItem.getNode().getId());
						if (getParentActivity().isTwoScreen()) {
							getParentActivity().onDetailChanged(clickedItem.getNode(), DetailListFilter.NONE);
						}
						mDetailType = DetailListFilter.NONE;
					}
					break;
				case MenuListItem.CHILD_NODE:
					if (getParentActivity() != null) {
						mPresenter.refreshList(IxvaVikApplication.getModel().getSelectedSitting(), clickedItem, IxvaVikApplication.getModel().getSelectedSitting().getReadableName(), getParentActivity().isTwoScreen(), null);
						setCurrentNode(clickedItem.getNode());
						getParentActivity().setStructuralNodeId(clickedItem.getNode().getId());
						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getNode());
						if (getParentActivity().isTwoScreen()) {
							getParentActivity().onDetailChanged(clickedItem.getNode(), DetailListFilter.NONE);
						}
						mDetailType = DetailListFilter.NONE;
					}
					break;
				// Text and HTML rows move the structural id and the model to the parent, then open
				// the detail pane on a parent reloaded from the database through the first parent
				// id. They require the node to have at least one parent id.
				case MenuListItem.TEXT_RESOURCE:
					if (getParentActivity() != null) {
						getParentActivity().setStructuralNodeId(clickedItem.getNode().getParent_IDs().get(0));
						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getParentNode());
						getParentActivity().displayDetailFragment(getParentNode(clickedItem.getNode()), DetailListFilter.TEXT);
						mDetailType = DetailListFilter.TEXT;
					}
					break;
				case MenuListItem.HTML_RESOURCE:
					if (getParentActivity() != null) {
						getParentActivity().setStructuralNodeId(clickedItem.getNode().getParent_IDs().get(0));
						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getParentNode());
						getParentActivity().displayDetailFragment(getParentNode(clickedItem.getNode()), DetailListFilter.HTML);
						mDetailType = DetailListFilter.HTML;
					}
					break;
				// PDF and video rows use the parent node stored on the item, rather than reloading
				// it, for the structural id, the model and the detail filter.
				case MenuListItem.PDF_RESOURCE:
					if (getParentActivity() != null) {
						getParentActivity().setStructuralNodeId(clickedItem.getParentNode().getId());

						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getParentNode());

						getParentActivity().displayDetailFragment(clickedItem.getParentNode(), DetailListFilter.PDF);
						mDetailType = DetailListFilter.PDF;
					}
					break;

				case MenuListItem.VIDEO_NODE:
					if (getParentActivity() != null) {
						getParentActivity().setStructuralNodeId(clickedItem.getParentNode().getId());

						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getParentNode());

						getParentActivity().displayDetailFragment(clickedItem.getParentNode(), DetailListFilter.VIDEO);
						mDetailType = DetailListFilter.VIDEO;
					}
					break;

				// Quiz rows open the test dashboard for the parent node instead of a detail
				// filter, but still record QUIZ as the detail type.
				case MenuListItem.QUIZ_NODE:
					if (getParentActivity() != null) {
						getParentActivity().setStructuralNodeId(clickedItem.getParentNode().getId());

						IxvaVikApplication.getModel().setCurrentNode(clickedItem.getParentNode());

						getParentActivity().loadTestDashboard(clickedItem.getParentNode().getId(), false, false);
						mDetailType = DetailListFilter.QUIZ;
					}
					break;

				// Rebuilds the list from mRootNodeId through buildList rather than refreshList,
				// and makes that id the activity's structural node.
				case MenuListItem.ROOT_NODE:
					if (getParentActivity() != null) {
						mPresenter.buildList(IxvaVikApplication.getModel().getSelectedSitting(), mRootNodeId, IxvaVikApplication.getModel().getSelectedSitting().getReadableName(), getParentActivity().isTwoScreen());
						getParentActivity().setStructuralNodeId(mRootNodeId);
						break;
					}
			}
		}

		/**
		 * Loads the document for the node's first parent id from the sitting's database. On a
		 * CouchbaseLiteException it prints the trace and returns null, and that null is what the
		 * caller passes to displayDetailFragment.
		 */
		private PortalItemBaseNode getParentNode(PortalItemBaseNode node) {
			try {
				Document doc = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName()).getDocument(node.getParent_IDs().get(0));
				return new PortalItemBaseNode(doc);
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
			return null;
		}

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


			/**
			 * Set only for subheader rows, during binding.
			 */
			public boolean isSubHeader;
			public boolean isIndented;
			/**
			 * Copied from the item on each bind.
			 */
			public int offsetMultiplier;
			public TextView title;
			public TextView pdfsCount, videosCount, questionsCount;
			public TextView line2;
			public ImageView chevron;
			public TextView number;
			public View parentView;
			public IViewHolderClicks mListener;
			public ImageView questionsIcon, pdfsIcon, videosIcon;

			/**
			 * Only the views that belong to the given type's layout are looked up; fields for
			 * other types stay null, so onBindViewHolder may touch only the fields that match the
			 * row type.
			 */
			public ViewHolder(View itemView, IViewHolderClicks listener, int type) {
				super(itemView);

				mListener = listener;
				parentView = itemView;

				switch (type) {
					case MenuListItem.CURRENT_NODE:
					case MenuListItem.PARENT_NODE:
					case MenuListItem.ROOT_NODE:
					case MenuListItem.SUBHEADER:
						title = (TextView) itemView.findViewById(R.id.listitem_title);
						break;
					case MenuListItem.CHILD_NODE:
						title = (TextView) itemView.findViewById(R.id.listitem_title);
						pdfsCount = (TextView) itemView.findViewById((R.id.child_pdf_count));
						videosCount = (TextView) itemView.findViewById((R.id.child_video_count));
						questionsCount = (TextView) itemView.findViewById((R.id.child_question_count));
						questionsIcon = (ImageView) itemView.findViewById(R.id.child_question_icon);
						pdfsIcon = (ImageView) itemView.findViewById(R.id.child_pdf_icon);
						videosIcon = (ImageView) itemView.findViewById(R.id.child_video_icon);
						break;
					case MenuListItem.TEXT_RESOURCE:
					case MenuListItem.HTML_RESOURCE:
						title = (TextView) itemView.findViewById((R.id.text_title));
						chevron = (ImageView) itemView.findViewById(R.id.text_chevron);
						break;
					case MenuListItem.PDF_RESOURCE:
					case MenuListItem.VIDEO_NODE:
						number = (TextView) itemView.findViewById(R.id.recording_number);
						break;
					case MenuListItem.QUIZ_NODE:
						line2 = (TextView) itemView.findViewById(R.id.question2);
						break;
				}

				// The whole row is the click target.
				itemView.setOnClickListener(this);

			}


			@Override
			public void onClick(View v) {
				// getAdapterPosition reports the row's current place in the adapter, which is then
				// used to index both mDataset and mContentList.
				mListener.onItemClick(v, this, this.getAdapterPosition());
			}
		}
	}

	@Override
	public void showProgress() {
		// Called by the presenter around its work; it is ignored while the fragment has no
		// activity.
		if (getParentActivity() != null) {
			getParentActivity().getProgressBar().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		if (getParentActivity() != null) {
			getParentActivity().getProgressBar().setVisibility(View.GONE);
		}
	}

	@Override
	public void displayList(List<MenuListItem> itemList) {

		// Each call builds a new adapter and sets it on the RecyclerView. mContentList gets a
		// copy, while the adapter holds the reordered list itself.
		List<MenuListItem> orderedList = arrangeListOrder(itemList);
		mContentList = new ArrayList<>(orderedList);

		mListAdapter = new MenuListAdapter(orderedList);
		mListView.setAdapter(mListAdapter);
	}

	@Override
	public void updateList(List<MenuListItem> menuListItems) {
		List<MenuListItem> orderedList = arrangeListOrder(menuListItems);
		mContentList = new ArrayList<>(orderedList);

		// The first delivery creates the adapter. Later deliveries reuse it and swap it in again,
		// which makes the RecyclerView discard the old bindings and read the new list.
		if (mListAdapter == null) {
			mListAdapter = new MenuListAdapter(orderedList);
			mListView.setAdapter(mListAdapter);
		} else {
			mListAdapter.updateList(orderedList);
			mListView.swapAdapter(mListAdapter, false);
		}
	}

	/**
	 * Swaps the positions of the "Module Resources" and "Pre Course Resources" entries
	 * when both are present in the list.
	 */
	private List<MenuListItem> arrangeListOrder(List<MenuListItem> itemList) {

		int moduleResourceIndex = -1; // -1 while no matching entry has been found
		int precourseIndex = -1;
		try {
			// Titles are compared case-insensitively. If several rows share a title, the last
			// matching index wins. Example: [Intro, Module Resources, Quiz, Pre Course Resources]
			// finds indexes 1 and 3 and becomes [Intro, Pre Course Resources, Quiz, Module
			// Resources].
			for (int i = 0; i < itemList.size(); i++) {
				if (itemList.get(i).getNode() != null && itemList.get(i).getNode().getTitle() != null && itemList.get(i).getNode().getTitle().equalsIgnoreCase("Module Resources")) {
					moduleResourceIndex = i;
				} else if (itemList.get(i).getNode() != null && itemList.get(i).getNode().getTitle() != null && itemList.get(i).getNode().getTitle().equalsIgnoreCase("Pre Course Resources")) {
					precourseIndex = i;
				}
			}

			if (precourseIndex != -1 && moduleResourceIndex != -1) {
				// The swap changes the caller's list in place, and the same list object is
				// returned. Any exception, such as a list that rejects changes, is swallowed and
				// the list is returned in its current order.
				Collections.swap(itemList, moduleResourceIndex, precourseIndex);
			}

		} catch (Exception e) {
		}
		return itemList;
	}

	@Override
	public void listEmpty() {
	}

	/**
	 * Totals PDFs and videos over child-node rows of the current adapter list only; other row
	 * types and question counts are not added. Example: child rows with 3 PDFs and 1 video, and 2
	 * PDFs and 0 videos, give 5 PDFs and 1 video. With no adapter, a fresh counter is returned.
	 */
	public ResourceCounter getResourceCount() {
		ResourceCounter counter = new ResourceCounter();
		if (mListAdapter == null) {
			return counter;
		}

		for (MenuListItem item : mListAdapter.mDataset) {
			if (item.getType() == MenuListItem.CHILD_NODE) {
				counter.pdfs = counter.pdfs + item.getNumPDFs();
				counter.videos = counter.videos + item.getNumVideos();
			}
		}
		return counter;
	}

	/**
	 * The callback through which each ViewHolder passes its click, with the holder and its adapter
	 * position, to MenuListAdapter.
	 */
	public interface IViewHolderClicks {
		void onItemClick(View v, RecyclerView.ViewHolder viewHolder, int position);
	}

	private CourseContentActivity getParentActivity() {
		// Returns null while the fragment is detached, which is why most callers check it before
		// use; the cast expects a CourseContentActivity host.
		return (CourseContentActivity) getActivity();
	}

	public PortalItemBaseNode getCurrentNode() {
		// Null until a node is fetched or a structural row is tapped.
		return mCurrentNode;
	}

}
