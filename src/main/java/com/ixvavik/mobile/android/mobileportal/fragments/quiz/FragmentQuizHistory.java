/*
 * Lists the user's earlier attempts for the current quiz setup, either submitted or draft, after
 * reading them from a Couchbase Lite view in a background task. refresh is the single reload path,
 * and onActivityCreated, setQuizSetupData, both listener callbacks and the broadcast receiver all
 * call it. It shows the progress bar, starts FetchQuizHistory and sets the action bar title. When
 * the task finishes, it stores and sorts the items and attaches an adapter that reads them through
 * the shared mDataForThisNode. Clicking a row opens that attempt. The model listener and the
 * receiver are active only between onResume and onPause.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.IxvaVikActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.DataChangeReceiver;
import com.ixvavik.mobile.android.mobileportal.databases.QuizDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.QuizSetupData;
import com.ixvavik.mobile.android.mobileportal.objects.SortableQuizHistoryItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays quiz history for the current quiz setup
 * 
 */

public class FragmentQuizHistory extends Fragment implements QuizDataChangedListener {
	public static final String TAG = "FragmentQuizHistory";
    public static final String KEY_COMPLETED_TEST = "KEY_COMPLETED_TEST";
	private View mRootView;
	private View mQuizHistoryTitleView;
	private ListView mListView;
	private QuizHistoryAdapter mAdapter;
	private QuizSetupData mQuizSetupData;
	/**
	 * This list is shared by the task result, the adapter's getCount and getView, and the click
	 * handler. Each refresh replaces it with a new list rather than changing it in place.
	 */
	private List<SortableQuizHistoryItem> mDataForThisNode;
	/**
	 * This value comes only from setTestConfig and is passed on to the opened Quiz and to
	 * historicQuizClicked. It stays null if setTestConfig is never called.
	 */
	private PortalItemResourceNode mTestConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so mQuizSetupData and mTestConfig
		// survive a rotation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_quiz_history, null);
		mListView = (ListView) mRootView.findViewById(R.id.test_results_holder);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This reads the setup from the model and replaces any value that setQuizSetupData passed
		// in earlier.
		mQuizSetupData = IxvaVikApplication.getModel().getQuizSetupData();
		refresh();
	}

	@Override
	public void onResume() {
		IxvaVikApplication.getModel().setQuizDataChangedListener(this);
		// This registration is paired with unregisterReceiver in onPause; only broadcasts with the
		// "DATA_CHANGE_QUIZ_HISTORY" action reach mDataChangeReceiver.
		ContextCompat.registerReceiver(getActivity(), mDataChangeReceiver, new IntentFilter("DATA_CHANGE_QUIZ_HISTORY"), ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume();
	}

	@Override
	public void onPause() {
		IxvaVikApplication.getModel().setQuizDataChangedListener(null);
		getActivity().unregisterReceiver(mDataChangeReceiver);
		super.onPause();
	}

	public void setQuizSetupData(QuizSetupData quizSetupData) {
		mQuizSetupData = quizSetupData;
		refresh();
	}

	private void refresh() {
		// The list is empty until the background task delivers its result.
		mDataForThisNode = new ArrayList<SortableQuizHistoryItem>();
        String nodeId;
        if(mQuizSetupData == null) {
            nodeId = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getParent_ID();
        }
        else {
            nodeId = mQuizSetupData.getNode();
        }

		getParentActivity().getProgressBar().setVisibility(View.VISIBLE);
        new FetchQuizHistory().execute();

		// The "completed" title is used only when a setup exists and it is for a completed test;
		// otherwise the "unsubmitted" title is shown.
		boolean showCompletedTitle = (mQuizSetupData != null && mQuizSetupData.isCompletedTest());
		writeActionBarTitle(showCompletedTitle);
    }

    private void writeActionBarTitle(boolean completed) {
        if (completed) {
            ((IxvaVikActivity)getActivity()).getSupportActionBar().setTitle(R.string.testhistory_title_completed);
        }
		else {
            ((IxvaVikActivity)getActivity()).getSupportActionBar().setTitle(R.string.testhistory_title_unsubmitted);
        }
    }


	private class FetchQuizHistory extends
			AsyncTask<Void, Void, List<SortableQuizHistoryItem>> {
		// Read when the task is made, for a refresh with no setup
		private final Quiz mCurrentQuiz = IxvaVikApplication.getModel().getCurrentQuiz();

		@Override
		protected List<SortableQuizHistoryItem> doInBackground(Void... params) {

			try {
				// The user-data database is the one named by the currently selected sitting.
				Database database = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
				com.couchbase.lite.View viewTestsByStatus = database.getView("tests_by_status");
				// If the view reports no rows, DBUtils.createUserQuizView sets it up and the view
				// is fetched again before the query runs.
				if (viewTestsByStatus.getTotalRows() <= 0) {
					DBUtils.createUserQuizView(database);
					viewTestsByStatus = database.getView("tests_by_status");
				}
				QueryEnumerator queryEnumerator = viewTestsByStatus.createQuery().run();
					
					
					// Node-related setups filter the history by node, and all others filter by the
					// test configuration's id. The status is "submitted" for completed tests and
					// "draft" otherwise. For example, a completed setup that is not node-related
					// calls buildQuizHistoryListMap with "submitted", the test type and the config
					// id. With no setup, refresh's fallback applies: the current quiz's node and type,
					// and its unsubmitted tests, as the title says.
					if (mQuizSetupData == null) {
						return DBUtils.buildQuizHistoryMap(queryEnumerator, "draft", mCurrentQuiz.getPortalItemQuizData().getTest_type(), mCurrentQuiz.getPortalItemQuizData().getParent_ID());
					}
					if (mQuizSetupData
							.isNodeRelatedTests()) {
                    	if(mQuizSetupData.isCompletedTest()) {
                        	return DBUtils.buildQuizHistoryMap(queryEnumerator, "submitted", mQuizSetupData.getTestType(), mQuizSetupData.getNode());
                    	}
                    	else {
                    		return DBUtils.buildQuizHistoryMap(queryEnumerator, "draft", mQuizSetupData.getTestType(), mQuizSetupData.getNode());
                    	}
					}
					else {
						if (mQuizSetupData.isCompletedTest()) {
		        			return DBUtils.buildQuizHistoryListMap(queryEnumerator, "submitted", mQuizSetupData.getTestType(), mQuizSetupData.getTestConfig().getId());
						}
						else {
		        			return DBUtils.buildQuizHistoryListMap(queryEnumerator, "draft", mQuizSetupData.getTestType(), mQuizSetupData.getTestConfig().getId());
						}
					}

			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This line is reached only after a CouchbaseLiteException or IOException has been
			// caught and printed; the history then counts as empty.
			return new ArrayList<SortableQuizHistoryItem>();
		}

		@Override
		protected void onPostExecute(List<SortableQuizHistoryItem> result) {
			if (!isAdded()) {
				// The user left the screen before the load finished
				return;
			}
			mDataForThisNode = result;
			// An empty history makes the parent activity go back. The method then carries on and
			// still sorts the list and attaches an adapter.
			if (mDataForThisNode.size() == 0) {
				getParentActivity().onBackPressed();
			}

			// The order comes from the natural ordering of SortableQuizHistoryItem.
			Collections.sort(mDataForThisNode);
			// The resource id of 0 is not used for layout, because getView always inflates its own
			// row layout.
			mAdapter = new QuizHistoryAdapter(getActivity(), 0);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The row's ID is the key into the model's quiz data map, which holds the full
					// PortalItemQuizData record.
					PortalItemQuizData selectedHistory = IxvaVikApplication.getModel().getQuizData().get(mDataForThisNode.get(pos).getID());
					Quiz quiz = new Quiz(selectedHistory, selectedHistory.getTest_name());
                    quiz.setTestConfiguration(mTestConfig);
					// The current quiz is set before historicQuizClicked is called, so the next
					// screen finds it in the model.
					IxvaVikApplication.getModel().setCurrentQuiz(quiz);
					getParentActivity().historicQuizClicked(selectedHistory.getParent_ID(), mQuizSetupData != null && mQuizSetupData.isCompletedTest(), false, "FragmentTypeTestHistory", selectedHistory.getTest_type(), selectedHistory.getQuestionsArray().size(), quiz, mTestConfig, false);
				}
			});
			getParentActivity().getProgressBar().setVisibility(View.INVISIBLE);
			// The current quiz is cleared once loading is done; a row click sets it again.
			IxvaVikApplication.getModel().setCurrentQuiz(null);
		}
	}
	

	@Override
	public void quizDataChangedLocally() {
		refresh();
	}

	@Override
	public void quizDataChangedRemotely(PortalItemBaseNode node) {
		refresh();
	}

	private CourseContentActivity getParentActivity() {
		return ((CourseContentActivity) getActivity());
	}

	/**
	 * The adapter holds no items of its own. Both the count and each row's data are read from
	 * mDataForThisNode by position.
	 */
	private class QuizHistoryAdapter extends ArrayAdapter<Integer> {

		private LayoutInflater mInflater;

		public QuizHistoryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mDataForThisNode.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every text field is overwritten below.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.layout_test_history_list_item, null);
			}

			PortalItemQuizData value = IxvaVikApplication.getModel().getQuizData().get(mDataForThisNode.get(position).getID());
			String date = Utils.getNicerDateString(value.getStart_time());
			String time = Utils.getNiceTimeString(value.getStart_time());
			StringBuffer testResult = new StringBuffer();
			String actionButton = "";
			
			// A submitted attempt shows its score and a review label; for example, a score of 80
			// gives "80%". Any other status shows the "started" text and a finish label.
			if ("submitted".equals(value.getTest_status())) {
				testResult.append(value.getScore() + "%");
				actionButton = getString(R.string.testhistory_item_review);
			}
			else {
				testResult.append(getString(R.string.testhistory_item_started));
				actionButton = getString(R.string.testhistory_item_finish);
			}
			
			((TextView) convertView
					.findViewById(R.id.layout_test_history_list_item_date_started)).setText(date);
			((TextView) convertView
					.findViewById(R.id.layout_test_history_list_item_time_started)).setText(time);
			((TextView) convertView
					.findViewById(R.id.layout_test_history_list_item_test_score)).setText(testResult.toString());
			((TextView) convertView
					.findViewById(R.id.layout_test_history_list_item_action)).setText(actionButton);
			return convertView;
		}

	}

	public void setTestConfig(PortalItemResourceNode testConfig) {
		mTestConfig = testConfig;
	}

	private DataChangeReceiver mDataChangeReceiver = new DataChangeReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String queryName = intent.getStringExtra("DATA_CHANGE_QUERY_NAME");
			// Only the "quizDataHistory" query triggers a reload. Before refreshing, the setup is
			// read again from the model.
			if (queryName.equals("quizDataHistory")) {

				mQuizSetupData = IxvaVikApplication.getModel().getQuizSetupData();
				refresh();
			}
		}
	};
}
