/*
 * Shows one dashboard row per test type for a structural node, each with its completed and
 * unsubmitted counts, a seek bar to pick how many questions to use and a start button. The node id
 * comes from the fragment arguments in onCreate. onActivityCreated asks the injected
 * TestDashPresenter for data, and testDataFetched rebuilds the rows with refresh(List). While the
 * fragment is resumed, a broadcast receiver re-runs the same fetch whenever quiz data changes, so
 * the rows are always rebuilt rather than patched. Taps on a row hand off to
 * CourseContentActivity, either to open test history or to start a quiz.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.IxvaVikActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DataChangeReceiver;
import com.ixvavik.mobile.android.mobileportal.databases.QuizDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.fragments.BaseFragment;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.testdash.TestDashModule;
import com.ixvavik.mobile.android.mobileportal.testdash.TestDashPresenter;
import com.ixvavik.mobile.android.mobileportal.testdash.TestDashView;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Dashboard listing the available test types with their completed and unsubmitted counts.
 */
public class FragmentTestDashboard extends BaseFragment implements QuizDataChangedListener, TestDashView {

    public static final String TAG = "FragmentTestDashboard";

    /**
     * Named values for the third argument of loadTestHistory: true opens completed history and
     * false opens unsubmitted history.
     */
    public static final boolean TEST_COMPLETED = true;
    public static final boolean TEST_UNSUBMITTED = false;

    //Default test types
    private static final String TYPE_PRACTICE = "practice";
    /**
     * Test type keys used to look up row titles and descriptions; a row's test type must be one of
     * these for its title lookup to succeed.
     */
    private static final String TYPE_PROGRESS = "progress";
    private static final String TYPE_TIMED = "timed";
    private static final String TYPE_HURDLE = "hurdle";
    private static final String TYPE_COMPREHENSIVE = "comprehensive";
    private static final String TYPE_MOCK = "mock";

    /**
     * Argument key under which the caller passes the structural node id that onCreate reads.
     */
    public static final String KEY_STRUCT_NODE_ID = "nodeId";

    /**
     * Container that each refresh clears and refills with one inflated row per test type.
     */
    private LinearLayout mDashLayout;
    private String mStructNodeId;
    /**
     * Ordered display components searched by fetchODC, matched on their first parent id.
     */
    private List<PortalItemOrderedDisplayComponent> mOdcList;
    private LayoutInflater mInflater;
    /**
     * Per-type data read by refresh(String), keyed by the same type strings as mTitleMap.
     */
    private Map<String, TestData> mTestDataMap;
    /**
     * Title string resource per test type; all six default types have an entry.
     */
    private Map<String, Integer> mTitleMap;
    /**
     * Description string resource per test type, read by refresh(List).
     */
    private Map<String, Integer> mDescriptionMap;

    /**
     * Set through FragmentTestDashboard$$InjectAdapter.injectMembers; it must be set before
     * onActivityCreated, which calls fetchData on it.
     */
    @Inject
    TestDashPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //once working we might have to review this
        setRetainInstance(true);

        //set title
        ((IxvaVikActivity) getActivity()).getSupportActionBar().setTitle(R.string.test_title);

        //setup string label maps
        mTitleMap = new HashMap<String, Integer>();
        // Every one of the six types maps to a header string, so a row can be titled from its type
        // key alone.
        mTitleMap.put(TYPE_PRACTICE, R.string.dashboard_header_practice);
        mTitleMap.put(TYPE_PROGRESS, R.string.dashboard_header_progress);
        mTitleMap.put(TYPE_TIMED, R.string.dashboard_header_timed);
        mTitleMap.put(TYPE_HURDLE, R.string.dashboard_header_hurdle);
        mTitleMap.put(TYPE_COMPREHENSIVE, R.string.dashboard_header_comprehensive);
        mTitleMap.put(TYPE_MOCK, R.string.dashboard_header_mock);

        // Only practice and timed have a description entry.
        mDescriptionMap = new HashMap<String, Integer>();
        mDescriptionMap.put(TYPE_PRACTICE, R.string.practice_test_text);
        mDescriptionMap.put(TYPE_TIMED, R.string.timed_test_text);

        // getArguments() must be non-null here; if the key is missing, mStructNodeId stays null,
        // and that null is what fetchData and the receiver pass on.
        if (getArguments().containsKey(KEY_STRUCT_NODE_ID)) {
            mStructNodeId = getArguments().getString(KEY_STRUCT_NODE_ID);
        }
    }

    @Override
    protected List<Object> getModules() {
        // Hands this fragment to TestDashModule as the module list for its injection.
        return Arrays.<Object>asList(new TestDashModule(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Keeping hold of the inflater so refresh() can inflate the dashboard items
        View fragmentView = inflater.inflate(R.layout.fragment_test_dashboard, null);
        // Inflated with a null root, so the XML root's layout params are not resolved against the
        // container; the framework attaches the returned view.
        mDashLayout = (LinearLayout) fragmentView.findViewById(R.id.test_result_layout);
        // The inflater is kept because rows are inflated later, whenever refresh runs, not only
        // while the view is created.
        mInflater = inflater;
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the load once the view and activity both exist; the results come back through
        // testDataFetched, which redraws the rows.
        mPresenter.fetchData(mStructNodeId);
    }

    //===================================================================================================================
    //  Dashboard UI
    //===================================================================================================================

    public void refresh(final String structuralNodeId) {
        // Builds rows from the first ordered display component whose first parent id is this node,
        // one row per test type key, with counts and totals taken from mTestDataMap. Clearing
        // first makes each call a full rebuild.
        mDashLayout.removeAllViews();
        // Each type key must have an entry in both mTitleMap and mTestDataMap, since both lookups
        // are dereferenced directly.
        for (final String testType : fetchODC(structuralNodeId).getTest_type_keys()) {
            LinearLayout parentView = (LinearLayout) mInflater.inflate(R.layout.layout_test_dashboard_item, null);

            //TextViews
            TextView titleTV = ((TextView) parentView.findViewById(R.id.dashboard_item_title));
            titleTV.setText(mTitleMap.get(testType).intValue());
            final TestData testData = mTestDataMap.get(testType);
            final Switch bookmarkGenSwitch = (Switch) parentView.findViewById(R.id.dashboard_item_switch);
            final TextView numQuestionsTV = (TextView) parentView.findViewById(R.id.dashboard_item_label_setquestions);
            final SeekBar questionSeekBar = (SeekBar) parentView.findViewById(R.id.dashboard_item_questions_seekbar);
            // The label reads "selected out of total" and starts at 0, not at the seek position;
            // only onProgressChanged updates it afterwards.
            numQuestionsTV.setText(String.format(getResources().getString(R.string.dashboard_label_setquestions),
                    0, testData.getQuestions()));
            TextView maxQuestions = ((TextView) parentView.findViewById(R.id.dashboard_item_label_maxquestions));
            int seekMax;
            // Seek range: a positive cap below the question total wins, otherwise the total is
            // used. For example, 50 questions with a cap of 20 gives 20 and shows the cap label; a
            // cap of 0 or 60 gives 50 and hides it.
            if ((testData.getMaxQuestions() > 0) && (testData.getMaxQuestions() < testData.getQuestions())) {
                //max questions is there and less then possible -> add label and set
                seekMax = testData.getMaxQuestions();
                maxQuestions.setText(getString(R.string.max_questions, testData.getMaxQuestions()));
            } else {
                // INVISIBLE rather than GONE keeps the cap label's space in the row.
                seekMax = testData.getQuestions();
                // and remove/hide label
                maxQuestions.setVisibility(View.INVISIBLE);
            }
            // Copied into a final local so the click listeners can capture the range and pass it
            // as the question count for history.
            final int numQuestions = seekMax;
            questionSeekBar.setMax(seekMax);
            // Starts the selector at the full range; the change listener is attached further down,
            // so this does not update the label.
            questionSeekBar.setProgress(seekMax);

            TextView completedTV = (TextView) parentView.findViewById(R.id.dashboard_item_value_completed);
            // Returning here ends the whole refresh, not just this row, so rows already added stay
            // and the rest are skipped; getString below needs an attached fragment.
            if (getActivity() == null) {
                //Fragment is no longer attached, so there is no point adding a test result
                return;
            }
            completedTV.setText(String.format(getString(R.string.dashboard_label_completed), testData.getCompletedTests()));
            // Only a non-zero count gets a click handler; a zero count keeps its text but loses
            // its drawables, because there is nothing to open.
            if (testData.getCompletedTests() > 0) {
                completedTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CourseContentActivity cca = (CourseContentActivity) getActivity();
                        // true selects completed history; the activity is read at click time
                        // because a retained fragment may since have been attached to a new one.
                        cca.loadTestHistory(structuralNodeId, numQuestions, TEST_COMPLETED, testType, false, null, true);
                    }
                });
            } else {
                //Nothing to open, so remove the drawables
                completedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            TextView unsubmittedTV = (TextView) parentView.findViewById(R.id.dashboard_item_value_unsubmitted);
            if (getActivity() == null) {
                //Fragment is no longer attached, so there is no point adding a test result
                return;
            }
            unsubmittedTV.setText(String.format(getString(R.string.dashboard_label_unsubmitted), testData.getUnsubmittedTests()));
            if (testData.getUnsubmittedTests() > 0) {
                unsubmittedTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CourseContentActivity cca = (CourseContentActivity) getActivity();
                        // false selects unsubmitted history; otherwise this matches the completed
                        // handler.
                        cca.loadTestHistory(structuralNodeId, numQuestions, TEST_UNSUBMITTED, testType, false, null, true);
                    }
                });
            } else {
                //Nothing to open, so remove the drawables
                unsubmittedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            TextView descTV = ((TextView) parentView.findViewById(R.id.dashboard_item_text));
            // Node-specific configuration text wins over default text; a null result leaves the
            // description empty.
            descTV.setText(fetchTestConfigurationText(structuralNodeId, testType));

            questionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The total in the label stays the node's full question count even when a cap
                    // limits the seek range.
                    String label = String.format(getResources().getString(R.string.dashboard_label_setquestions),
                            progress, testData.getQuestions());
                    numQuestionsTV.setText(label);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            TextView startTV = ((TextView) parentView.findViewById(R.id.dashboard_item_start_test));
            startTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // A zero selection starts nothing; the chosen count and the bookmark
                        // switch state go to the activity together with the dashboard source tag.
                        if(questionSeekBar.getProgress() > 0) {
                            CourseContentActivity cca = (CourseContentActivity) getActivity();
                            cca.historicQuizClicked(structuralNodeId, false, false,
                                    "FragmentTypeTestDash", testType, questionSeekBar.getProgress(),
                                    null, null, bookmarkGenSwitch.isChecked());
                        }
                }
            });
            //attach
            mDashLayout.addView(parentView);
        }
    }

    /**
     * Rebuilds the rows from presenter-supplied TestData in list order, so it does not rely on
     * mOdcList or mTestDataMap. Each row carries its own node id and test type. Counts appear as
     * separate value and caption views, and a section with a zero count is removed rather than
     * disabled.
     */
    public void refresh(List<TestData> testDataList) {
        mDashLayout.removeAllViews();
        //add a dashboard item for each test option
        for (final TestData testData : testDataList) {
            LinearLayout parentView = (LinearLayout) mInflater.inflate(R.layout.layout_test_dashboard_item, null);

            //TextViews
            TextView titleTV = (TextView) parentView.findViewById(R.id.dashboard_item_title);
            // The row's type must be one of the six title keys.
            titleTV.setText(mTitleMap.get(testData.getTestType()).intValue());

            final Switch bookmarkGenSwitch = (Switch) parentView.findViewById(R.id.dashboard_item_switch);

            TextView maxQuestions = ((TextView) parentView.findViewById(R.id.dashboard_item_label_maxquestions));
            int seekMax;
            // Same cap rule as refresh(String): a positive cap smaller than the total becomes the
            // seek maximum.
            if ((testData.getMaxQuestions() > 0) && (testData.getMaxQuestions() < testData.getQuestions())) {
                //max questions is there and less then possible -> add label and set
                seekMax = testData.getMaxQuestions();
                maxQuestions.setText(getString(R.string.max_questions, testData.getMaxQuestions()));
            } else {
                seekMax = testData.getQuestions();
                // remove/hide label
                maxQuestions.setVisibility(View.INVISIBLE);
            }

            RelativeLayout completedLayout = (RelativeLayout) parentView.findViewById(R.id.dashboard_layout_completed);
            final TextView completed = (TextView) parentView.findViewById(R.id.dashboard_item_value_completed);
            TextView completedTV = (TextView) parentView.findViewById(R.id.dashboard_item_completed);
            // As above, returning here ends the whole rebuild once the fragment is detached.
            if (getActivity() == null) {
                //Fragment is no longer attached, so there is no point adding a test result
                return;
            }
            completed.setText(String.valueOf(testData.getCompletedTests()));
            completedTV.setText(R.string.dashboard_label_completed);
            //and when completed is touched it takes you to historic data
            if (testData.getCompletedTests() > 0) {
                // History receives the seek range here, not the current selection.
                final int numQuestions = seekMax;
                completedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CourseContentActivity cca = (CourseContentActivity) getActivity();
                        // Uses the row's own node id rather than mStructNodeId.
                        cca.loadTestHistory(testData.getNodeId(), numQuestions, TEST_COMPLETED, testData.getTestType(), false, null, true);
                    }
                });
            } else {
                // GONE collapses the section, so a row with no completed tests shows no completed
                // area at all.
                completedLayout.setVisibility(View.GONE);
            }

            RelativeLayout unsubmittedLayout = (RelativeLayout) parentView.findViewById(R.id.dashboard_layout_unsubmitted);
            final TextView unsubmitted = (TextView) parentView.findViewById(R.id.dashboard_item_value_unsubmitted);
            TextView unsubmittedTV = (TextView) parentView.findViewById(R.id.dashboard_item_unsubmitted);
            if (getActivity() == null) {
                //Fragment is no longer attached, so there is no point adding a test result
                return;
            }
            unsubmitted.setText(String.valueOf(testData.getUnsubmittedTests()));
            unsubmittedTV.setText(R.string.dashboard_label_unsubmitted);
            //and when UNSUBMITTED is touched it takes you to historic data

            if (testData.getUnsubmittedTests() > 0) {
                final int numQuestions = seekMax;
                unsubmittedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CourseContentActivity cca = (CourseContentActivity) getActivity();
                        cca.loadTestHistory(testData.getNodeId(), numQuestions, TEST_UNSUBMITTED, testData.getTestType(), false, null, true);
                    }
                });
            } else {
                unsubmittedLayout.setVisibility(View.GONE);
            }

            // Types with no description entry show the row's own descriptive text
            Integer description = mDescriptionMap.get(testData.getTestType());
            ((TextView) parentView.findViewById(R.id.dashboard_item_text)).setText(description != null ? getString(description) : testData.getDescriptiveText());
            //dashboard_divider_unsubmitted
            View divider = parentView.findViewById(R.id.dashboard_divider_unsubmitted);
            // The divider is hidden only when both sections show. For example, completed 2 and
            // unsubmitted 1 hides it, while completed 2 and unsubmitted 0 leaves it visible.
            if (testData.getUnsubmittedTests() > 0 && testData.getCompletedTests() > 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            final TextView numQuestionsTV = ((TextView) parentView.findViewById(R.id.dashboard_item_label_setquestions));
            // setProgress is never called in this method, so the selector keeps whatever progress
            // the layout gives it while the label starts at 0.
            numQuestionsTV.setText(String.format(getResources().getString(R.string.dashboard_label_setquestions),
                    0, testData.getQuestions()));
            final SeekBar questionSeekBar = (SeekBar)
                    parentView.findViewById(R.id.dashboard_item_questions_seekbar);
            questionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String label = String.format(getResources().getString(R.string.dashboard_label_setquestions),
                            progress, testData.getQuestions());
                    numQuestionsTV.setText(label);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            //Set question amount range to max/amount
            questionSeekBar.setMax(seekMax);
            //Grab start test option and update
            TextView startTV = ((TextView) parentView.findViewById(R.id.dashboard_item_start_test));
            startTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start only fires when the selection is above zero.
                    if(questionSeekBar.getProgress() > 0) {
                        CourseContentActivity cca = (CourseContentActivity) getActivity();
                        cca.historicQuizClicked(testData.getNodeId(), false, false,
                                "FragmentTypeTestDash", testData.getTestType(),
                                questionSeekBar.getProgress(), null, null, bookmarkGenSwitch.isChecked());
                    }
                }
            });
            //attach
            mDashLayout.addView(parentView);
        }
    }

    //===================================================================================================================
    //  Data search and correlation
    //===================================================================================================================

    private PortalItemOrderedDisplayComponent fetchODC(String structNodeId) {
        //returns the first odc with this parent_ID
        for (PortalItemOrderedDisplayComponent odc : mOdcList) {
            // Only index 0 of the parent list is compared, so a component that lists the node
            // second is not found; every component needs a non-empty parent list. Returns null
            // when nothing matches.
            if (odc.getParent_IDs().get(0).equals(structNodeId))
                return odc;
        }
        return null;
    }

    /**
     * Scans every entry in the model's quiz data for one node and test type. For example, three
     * practice records for the node with statuses submitted, submitted and started give completed
     * 2 and unsubmitted 1; records of other types or other nodes are ignored.
     */
    private TestData extractTestData(String structNodeId, String testType) {
        int completedCount = 0;
        int unsubmittedCount = 0;
        //Iterate the quiz data, for each item of this node and test type:
        //   - if submitted: +1 # Completed
        //   - otherwise: +1 # Unsubmitted
        Enumeration<String> quizKeys = IxvaVikApplication.getModel().getQuizData().keys();
        // Guarding with hasMoreElements before the do-while means an empty store yields counts of
        // 0 and 0.
        if (quizKeys.hasMoreElements()) {
            do {
                String nextKey = quizKeys.nextElement();
                // Each key is looked up again in the model, and every stored value is assumed to
                // be a PortalItemQuizData.
                PortalItemQuizData data = IxvaVikApplication.getModel().getQuizData().get(nextKey);
                //Check test and status
                if (structNodeId.equals(data.getParent_ID()) && data.getTest_type().equals(testType)) {
                    // The status match is case-sensitive.
                    if (data.getTest_status().equals("submitted")) {
                        completedCount++;
                    } else unsubmittedCount++;
                }
            } while (quizKeys.hasMoreElements());
        }
        // Only the two counts are set; the question totals, type and node id stay unset.
        return new TestData(completedCount, unsubmittedCount);
    }

    //Only checks the first parent ID of each configuration
    private String fetchTestConfigurationText(String structNodeId, String testType) {
        // Resource-node configurations are searched first, so a node-specific description
        // overrides the default list.
        for (PortalItemResourceNode testConfig : IxvaVikApplication.getModel().getTestConfigurationList()) {
            //Then check test_type
            if (testConfig.getParent_IDs().get(0).equals(structNodeId) && testConfig.getTest_type().equals(testType)) {
                return testConfig.getTest_description();
            }
        }
        for (PortalItemDefaultTestConfiguration testConfig : IxvaVikApplication.getModel().getDefaultTestConfigurationList()) {
            //Then check test_type
            if (testConfig.getParent_IDs().get(0).equals(structNodeId) && testConfig.getTest_type().equals(testType)) {
                return testConfig.getTest_description();
            }
        }
        // No match in either list returns null.
        return null;
    }

    //===================================================================================================================
    //  TestData -- container for temporary data
    //===================================================================================================================

    public static class TestData {
        /**
         * The completed and unsubmitted counts are fixed at construction; every other field is
         * filled through setters and defaults to 0 or null.
         */
        private int mCompletedTests;
        private int mUnsubmittedTests;
        /**
         * Total questions available; this is the upper bound of the seek range unless
         * mMaxQuestions caps it.
         */
        private int mQuestions;
        //retains reference to source testConfig
        private PortalItemDefaultTestConfiguration mDefaultTestConfig;
        private PortalItemResourceNode mTestConfig;

        /**
         * Type key used for the title and description lookups and passed on to the activity.
         */
        private String mTestType;

        /**
         * Structural node that this row's history and quiz calls target.
         */
        private String mNodeId;

        private String mDescriptiveText;
        //maximum number of questions for test type
        private int mMaxQuestions;

        public TestData(int completedTests, int unsubmittedTests) {
            this.mCompletedTests = completedTests;
            this.mUnsubmittedTests = unsubmittedTests;
        }

        public int getCompletedTests() {
            return mCompletedTests;
        }

        public int getUnsubmittedTests() {
            return mUnsubmittedTests;
        }

        public int getQuestions() {
            return mQuestions;
        }

        public void setQuestions(int mQuestions) {
            this.mQuestions = mQuestions;
        }

        public PortalItemDefaultTestConfiguration getDefaultTestConfig() {
            return mDefaultTestConfig;
        }

        public void setDefaultTestConfig(PortalItemDefaultTestConfiguration defaultTestConfig) {
            mDefaultTestConfig = defaultTestConfig;
        }

        public PortalItemResourceNode getTestConfig() {
            return mTestConfig;
        }

        public void setTestConfig(PortalItemResourceNode mTestConfig) {
            this.mTestConfig = mTestConfig;
        }

        public String getTestType() {
            return mTestType;
        }

        public void setTestType(String mTestType) {
            this.mTestType = mTestType;
        }

        public String getNodeId() {
            return mNodeId;
        }

        public void setNodeId(String mNodeId) {
            this.mNodeId = mNodeId;
        }

        public String getDescriptiveText() {
            return mDescriptiveText;
        }

        public void setDescriptiveText(String mDescriptiveText) {
            this.mDescriptiveText = mDescriptiveText;
        }

        public int getMaxQuestions() {
            return mMaxQuestions;
        }

        public void setMaxQuestions(int mMaxQuestions) {
            this.mMaxQuestions = mMaxQuestions;
        }

    }

    /**
     * The cast fails unless the host is a CourseContentActivity; it returns null when detached,
     * which showProgress and hideProgress check for.
     */
    private CourseContentActivity getParentActivity() {
        return (CourseContentActivity) getActivity();
    }

    //===================================================================================================================
    //  UI / Progress Control
    //===================================================================================================================

    @Override
    public void testDataFetched(List<TestData> testData) {
        //Update the dash based on this data
        refresh(testData);
    }

    @Override
    public void showProgress() {
        if (getParentActivity() != null)
            getParentActivity().getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // INVISIBLE keeps the progress bar's layout space while it is hidden.
        if (getParentActivity() != null)
            getParentActivity().getProgressBar().setVisibility(View.INVISIBLE);
    }

    /**
     * Model callbacks do nothing here; quiz refreshes arrive only through mDataChangeReceiver.
     */
    @Override
    public void quizDataChangedLocally() {
    }

    @Override
    public void quizDataChangedRemotely(PortalItemBaseNode pi) {
    }

    /**
     * The model listener and the broadcast receiver are set here and cleared in onPause, so each
     * resume and pause pair registers them exactly once.
     */
    @Override
    public void onResume() {
        //Register the listener / broadcast (do this in onResume to avoid issue of re-registering across screen rotation
        IxvaVikApplication.getModel().setQuizDataChangedListener(this);
        //Setup the broadcast listener as well
        ContextCompat.registerReceiver(getActivity(), mDataChangeReceiver, new IntentFilter("DATA_CHANGE_QUIZ_DASH"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    public void onPause() {
        //Unregister the listener / broadcast
        IxvaVikApplication.getModel().setQuizDataChangedListener(null);
        // Must mirror the registration in onResume, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(mDataChangeReceiver);
        super.onPause();
    }

    /**
     * Reacts to DATA_CHANGE_QUIZ_DASH broadcasts by re-running the presenter fetch for the same
     * node, which ends in a full refresh(List) rebuild.
     */
    private DataChangeReceiver mDataChangeReceiver = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry DATA_CHANGE_QUERY_NAME because the extra is dereferenced;
            // other query names are ignored.
            if (intent.getStringExtra("DATA_CHANGE_QUERY_NAME").equals("quizData")) {
                //Refresh
                mPresenter.fetchData(mStructNodeId);
            }
        }
    };
}
