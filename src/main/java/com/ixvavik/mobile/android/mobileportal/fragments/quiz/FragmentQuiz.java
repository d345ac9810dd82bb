/*
 * Runs a quiz screen. It builds a new quiz or resumes the current one in the shared application
 * model, shows one tab per question in a ViewPager, and tracks elapsed test time and per-question
 * viewing time with two Chronometers, or with a CountDownTimer when mIsCountdown is set. On a
 * fresh start, DataLoadTask reads bookmarks, test configurations and question IDs from Couchbase
 * Lite databases in the background and stores a new PortalItemQuizData. Its onPostExecute then
 * fills mTabs and starts the timers. Answer callbacks recolour the current tab, while tab changes,
 * finishing and stopping record the time on the outgoing question and save through the model,
 * whose current Quiz almost every method reads.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.QuizUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.IxvaVikActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.DbWriteListener;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.CouchUserDocument;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.Question;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.QuizSetupData;
import com.ixvavik.mobile.android.mobileportal.views.SlidingTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the answer listener for every question page and as the DbWriteListener for quiz
 * documents, so callbacks from child pages and writes land back here.
 */
public class FragmentQuiz extends Fragment implements FragmentQuestionMulFill.QuestionAnsweredListener,
        DbWriteListener, FragmentQuestionMulFill.QuestionAnsweredFillInListener {

    /**
     * Bundle keys for saved timer state. onSaveInstanceState writes either the countdown value or
     * both chronometer bases, never both kinds.
     */
    private static final String KEY_COUNTDOWN_TIMER_VALUE = "KEY_COUNTDOWN_TIMER_VALUE";
    private static final String KEY_QUESTION_TIMER_VALUE = "KEY_QUESTION_TIMER_VALUE";
    private static final String KEY_TEST_TIMER_VALUE = "KEY_TEST_TIMER_VALUE";
    /**
     * Argument keys read in onActivityCreated. PARAM_QUESTION_INDEX picks the tab to open, and
     * PARAM_FLAGGED_GENR8 switches question selection to the bookmarked items.
     */
    public static final String PARAM_PARENT_NODE_ID = "PARAM_PARENT_NODE_ID";
    public static final String PARAM_TEST_TYPE = "PARAM_TEST_TYPE";
    public static final String PARAM_NUM_QUESTIONS = "PARAM_NUM_QUESTIONS";
    public static final String PARAM_QUESTION_INDEX = "PARAM_QUESTION_INDEX";
    public static final String PARAM_FLAGGED_GENR8 = "PARAM_FLAGGED_GENR8";
    public static final String TAG = "FragmentQuiz";
    /**
     * Passed as the device field of every PortalItemQuizData created in startTest.
     */
    public static final String DEVICE = "Android";
    /**
     * Countdown tick period, so the remaining-time label is rewritten once per second.
     */
    private static final int COUNTDOWN_INTERVAL_MILLIS = 1000;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private QuizFragmentPagerAdapter mPagerAdapter;
    private RelativeLayout mTimerLayout;
    private Chronometer mTestTimer;
    private Chronometer mQuestionTimer;
    /**
     * Set true only by setTestConfig. When true, DataLoadTask skips the per-node config lookup and
     * keeps the injected mTestConfig.
     */
    private boolean mMultiParentTest;
    private TextView mTestTimerLabel;
    private TextView mQuestionTimerLabel;
    private FragmentQuestionMulFill mQuestionFragmentMultipleChoice;
    /**
     * Question cap; null means no cap. It is set in onCreate from mQuiz or from mQuizSetupData.
     */
    private Integer mNumQuestions;
    /**
     * One item per question, in quiz order. The adapter and the tab colorizer index into it by
     * page position, so it must be filled before pages are requested.
     */
    private List<QuizPagerItem> mTabs = new ArrayList<>();
    /**
     * Index of the selected page. onTabChanged copies it into the current quiz's question index,
     * and it can be preset through PARAM_QUESTION_INDEX.
     */
    private int mCurrentTabPosition = 0;
    private int mPreviousTabPosition = 0;
    private String buttonPressed = "";
    private PortalItemQuizData mQuizData;
    private PortalItemResourceNode mTestConfig;
    private PortalItemDefaultTestConfiguration mDefaultTestConfig;
    private String mParentNodeID;
    private String mTestType;
    private boolean mIsCountdown;
    private boolean mIsTimed;
    private CountDownTimer mCountDownTimer;
    /**
     * Remaining countdown time in milliseconds. Each tick updates it, and it is saved and used to
     * rebuild the countdown after a pause or a restore.
     */
    private long mCurrentCountdownValue;
    private long mTestTimeLimit;
    /**
     * Set after a restore so that the next onTabChanged leaves the just-restored question timer
     * alone. That call, or else onResume, then clears it.
     */
    private boolean mOrientationChanged;
    /**
     * Injected through setQuiz before onCreate. A non-null value means an existing quiz is reused
     * instead of a new record being created.
     */
    private Quiz mQuiz;
    private QuizSetupData mQuizSetupData;
    private boolean mGenerateQuizFromFlaggedQuestions;

    /**
     * Stores quiz data. DataLoadTask replaces mQuizData whenever it runs.
     */
    public void setItem(PortalItemQuizData item) {
        mQuizData = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs only once. These fields and mTabs
        // therefore survive rotation, which lets the restored path in onActivityCreated skip
        // reloading.
        setRetainInstance(true);
        // An injected quiz takes precedence over setup data. Setup data caps the count only when
        // it provides one; otherwise mNumQuestions stays null and no cap applies.
        if (mQuiz != null) {
            mNumQuestions = mQuiz.getQuestionCount();
            mTestType = mQuiz.getPortalItemQuizData().getTest_type();
        } else if (mQuizSetupData != null) {
            if (mQuizSetupData.getMaxQuestionCount() != null) {
                mNumQuestions = mQuizSetupData.getMaxQuestionCount();
            }
            mTestType = mQuizSetupData.getTestType();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.quiz_viewpager);
        mTestTimer = (Chronometer) rootView.findViewById(R.id.timer_test);
        mQuestionTimer = (Chronometer) rootView.findViewById(R.id.timer_question);
        mTestTimerLabel = (TextView) rootView.findViewById(R.id.label_timer_test);
        mQuestionTimerLabel = (TextView) rootView.findViewById(R.id.label_timer_question);
        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.quiz_sliding_tabs);
        mTimerLayout = (RelativeLayout) rootView.findViewById(R.id.timer_layout);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_quiz, menu);
        // Hides Finish once the quiz is already finished, as when reviewing it.
        if (mQuiz != null) {
            menu.findItem(R.id.menu_item_finish).setVisible(!mQuiz.isFinished());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_finish:
                Utils.hideKeyboard(getActivity(), mSlidingTabLayout);
                quizFinished();
                return true;
            // On a finished quiz, Close leaves the review directly. Otherwise a confirmation
            // dialog runs, and it saves before leaving.
            case R.id.menu_item_close:
                if ((mQuiz != null) && (mQuiz.isFinished())) {
                    Utils.hideKeyboard(getActivity(), mSlidingTabLayout);
                    getParentActivity().onQuizReviewBackPress();
                }
                else {
                    showAlert();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Chronometer bases are points on the elapsedRealtime clock, which keeps running across
        // rotation, so storing the bases is enough. A countdown stores its remaining milliseconds
        // instead.
        if (mIsCountdown) {
            outState.putLong(KEY_COUNTDOWN_TIMER_VALUE, mCurrentCountdownValue);
        } else {
            outState.putLong(KEY_QUESTION_TIMER_VALUE, mQuestionTimer.getBase());
            outState.putLong(KEY_TEST_TIMER_VALUE, mTestTimer.getBase());
        }
    }

    private void setupCountdown() {
        // Each call starts a new timer from mCurrentCountdownValue, so calling it after a cancel
        // resumes where the countdown stopped. Each tick formats the value as hh:mm:ss; for
        // example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown
        // as 01:02:05.
        mCountDownTimer = new CountDownTimer(mCurrentCountdownValue, COUNTDOWN_INTERVAL_MILLIS) {
            public void onTick(long millisUntilFinished) {
                mCurrentCountdownValue = millisUntilFinished;
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                        millisUntilFinished / 1000 % 60);
                mTestTimer.setText(hms);
            }

            // When time runs out, a non-cancelable dialog makes the user acknowledge it, and its
            // OK button finishes the quiz.
            public void onFinish() {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.quiz_dialog_title);
                builder.setMessage(R.string.quiz_dialog_msg).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                quizFinished();
                            }
                        });

                builder.create().show();
            }
        }.start();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read after onCreate, so PARAM_TEST_TYPE overrides the type taken from
        // mQuiz or from the setup data.
        if (this.getArguments() != null && this.getArguments().containsKey(PARAM_PARENT_NODE_ID)) {
            mParentNodeID = this.getArguments().getString(PARAM_PARENT_NODE_ID);
        }
        if (this.getArguments() != null && this.getArguments().containsKey(PARAM_TEST_TYPE)) {
            mTestType = this.getArguments().getString(PARAM_TEST_TYPE);
        }
        if (getArguments() != null && getArguments().containsKey(PARAM_FLAGGED_GENR8)) {
            mGenerateQuizFromFlaggedQuestions = getArguments().getBoolean(PARAM_FLAGGED_GENR8);
        }
        if (getArguments() != null && getArguments().containsKey(PARAM_QUESTION_INDEX)) {
            mCurrentTabPosition = getArguments().getInt(PARAM_QUESTION_INDEX);
        }
        // Uses the child fragment manager so that question pages belong to this fragment. The
        // adapter reports zero pages until populateTabs fills mTabs.
        mPagerAdapter = new QuizFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Utils.hideKeyboard(getActivity(), mSlidingTabLayout);
                // Positions are updated before onTabChanged runs. The quiz's current question
                // still points at the outgoing page there, so its viewing time is stored before
                // the index moves.
                mPreviousTabPosition = mCurrentTabPosition;
                mCurrentTabPosition = position;
                onTabChanged(mViewPager.getAdapter(), position);
            }
        });
        // Colours are read live from mTabs, so changing a QuizPagerItem's colours shows up the
        // next time the strip redraws.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

            @Override
            public int getTextColor(int position) {
                return mTabs.get(position).getTextColour();
            }

        });

        // Shown until onPostExecute finishes or the restore branch below hides it.
        getParentActivity().getProgressBar().setVisibility(View.VISIBLE);

        // A fresh start loads everything in the background. A restore reuses the retained tabs and
        // the model's current quiz.
        if (savedInstanceState == null) {
            DataLoadTask loadTask = new DataLoadTask();
            loadTask.execute(savedInstanceState);
        } else {
            // Converts the raw total question time to milliseconds; for example, 90 becomes
            // 90,000. It is used only when no test timer base was saved, which is the countdown
            // case.
            long totalTestDuration = ((long) ((getCurrentQuiz().getPortalItemQuizData().getTotalQuestionTimeRaw())) * 1000);

            // Restoring the saved bases keeps both chronometers counting from the same start
            // points they had before the restart.
            if (savedInstanceState.containsKey(KEY_TEST_TIMER_VALUE)) {
                mTestTimer.setBase(savedInstanceState.getLong(KEY_TEST_TIMER_VALUE));
                mTestTimer.start();
            } else {
                mTestTimer.setBase(mTestTimer.getBase() - totalTestDuration);
            }

            if (savedInstanceState.containsKey(KEY_QUESTION_TIMER_VALUE)) {
                mQuestionTimer.setBase(savedInstanceState.getLong(KEY_QUESTION_TIMER_VALUE));
                mQuestionTimer.start();
            }
            // Rebuilds the countdown from the saved remaining milliseconds.
            if (savedInstanceState.containsKey(KEY_COUNTDOWN_TIMER_VALUE)) {
                mCurrentCountdownValue = savedInstanceState.getLong(KEY_COUNTDOWN_TIMER_VALUE);
                setupCountdown();
            }
            if (IxvaVikApplication.getModel().getCurrentQuiz().isFinished()) {
                mTimerLayout.setVisibility(View.INVISIBLE);
            } else {
                mTimerLayout.setVisibility(View.VISIBLE);
            }
            getParentActivity().getProgressBar().setVisibility(View.INVISIBLE);
            // Makes the next onTabChanged keep the restored question timer instead of rebasing it.
            mOrientationChanged = true;
        }

    }

    @Override
    public void onQuestionAnswered(int answerID) {
        // The quiz's current question follows the selected tab, so the answer and the recolouring
        // both apply to mCurrentTabPosition. Answers for other question kinds only trigger the
        // adapter refresh.
        Object question = getCurrentQuiz().getCurrentQuestion();
        if (question instanceof PortalItemMultipleChoiceQuestion) {
            PortalItemMultipleChoiceQuestion multipleChoice = (PortalItemMultipleChoiceQuestion) question;
            multipleChoice.setAnsweredQuestionID(answerID);
            // Set the on screen color
            int color = getIndicatorColor(multipleChoice.getId());
            mTabs.get(mCurrentTabPosition).setIndicatorColor(color);
            mTabs.get(mCurrentTabPosition).setTextColour(color);
        }
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onQuestionFillAnswered(String answerID) {
        Object question = getCurrentQuiz().getCurrentQuestion();
        if (question instanceof PortalItemFillBlanksQuestion) {
            PortalItemFillBlanksQuestion fillBlanks = (PortalItemFillBlanksQuestion) question;
            fillBlanks.setAnsweredQuestionID(answerID);
            // Set the on screen color
            int color = getIndicatorColor(fillBlanks.getId());
            mTabs.get(mCurrentTabPosition).setIndicatorColor(color);
            mTabs.get(mCurrentTabPosition).setTextColour(color);
        }
    }

    protected void onTabChanged(PagerAdapter adapter, int currentTabPosition) {
        // For an unfinished quiz, this passes the milliseconds since the question timer's base to
        // the outgoing question. The quiz index has not moved yet, so the right question receives
        // the time.
        if (!IxvaVikApplication.getModel().getCurrentQuiz().isFinished()) {
            long millisInQuestion = SystemClock.elapsedRealtime() - mQuestionTimer.getBase();
            String questionId = getCurrentQuiz().getCurrentQuestionID();
            Question quest = getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(questionId);
            quest.setViewDuration(millisInQuestion);
        }
        // Must follow the time capture above. Moving it earlier would credit the time to the newly
        // selected question.
        getCurrentQuiz().setCurrentQuestionIndex(currentTabPosition);
        adapter.notifyDataSetChanged();
        // Unless a restore just happened, the question timer is rebased to show the selected
        // question's stored duration. For example, a view duration of 12 gives qTime 12,000 and
        // base now − 12,000, so the timer resumes from 00:12.
        if (!mOrientationChanged) {
            mQuestionTimer.stop();
            // Restore question timer:
            if (IxvaVikApplication.getModel().getCurrentQuiz() != null) {
                String questionId = IxvaVikApplication.getModel().getCurrentQuiz().getCurrentQuestionID();
                Question question = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(questionId);
                long qTime = ((long) (question.getView_duration()) * 1000);
                if (qTime > 0) {
                    mQuestionTimer.setBase(SystemClock.elapsedRealtime() - qTime);
                } else {
                    mQuestionTimer.setBase(SystemClock.elapsedRealtime());
                }
            } else {
                mQuestionTimer.setBase(SystemClock.elapsedRealtime());
            }
            // Finished quizzes keep the question timer stopped while being reviewed.
            if (!IxvaVikApplication.getModel().getCurrentQuiz().isFinished()) {
                mQuestionTimer.start();
            }
        } else {
            // reset
            mOrientationChanged = false;
        }
    }


    /**
     * Confirms leaving an unfinished quiz. Yes saves the time and answers through closeQuiz and
     * then asks the activity to go back; No just dismisses.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.leaving_test_title);
        builder.setMessage(R.string.leaving_test_msg).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                            closeQuiz();
                            getParentActivity().onQuizBackpress();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause cancelled the countdown, so it is rebuilt here from the value stored at the last
        // tick.
        if (mIsCountdown) {
            setupCountdown();
        }

        // The question timer resumes from the current question's stored time (or from zero), and
        // for an unfinished quiz both chronometers run again. A finished quiz leaves them stopped.
        if (IxvaVikApplication.getModel().getCurrentQuiz() != null) {
            String questionId = IxvaVikApplication.getModel().getCurrentQuiz().getCurrentQuestionID();
            Question question = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(questionId);
            long qTime = ((long) (question.getView_duration()) * 1000);
            if (qTime > 0) {
                mQuestionTimer.setBase(SystemClock.elapsedRealtime() - qTime);
            } else {
                mQuestionTimer.setBase(SystemClock.elapsedRealtime());
            }
            if (!IxvaVikApplication.getModel().getCurrentQuiz().isFinished()) {
                mQuestionTimer.start();
                mTestTimer.start();
            }
        }
        // The question timer was just rebased, so a restore that selected no page leaves no guard
        mOrientationChanged = false;

        displayTimerViews();
    }

    /**
     * Shows the timers and their labels only for timed quizzes. GONE also removes their layout
     * space.
     */
    private void displayTimerViews() {
        if (getCurrentQuiz() != null) {
            mTestTimer.setVisibility(getCurrentQuiz().isTimed() ? View.VISIBLE : View.GONE);
            mTestTimerLabel.setVisibility(getCurrentQuiz().isTimed() ? View.VISIBLE : View.GONE);
            mQuestionTimer.setVisibility(getCurrentQuiz().isTimed() ? View.VISIBLE : View.GONE);
            mQuestionTimerLabel.setVisibility(getCurrentQuiz().isTimed() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Stops every timer while the screen is hidden. mCurrentCountdownValue keeps the remaining
        // time for onResume.
        super.onPause();
        buttonPressed = "pause";
        if (mIsCountdown && (mCountDownTimer != null)) {
            mCountDownTimer.cancel();
        }
        mQuestionTimer.stop();
        mTestTimer.stop();
    }

    /**
     * Ends the quiz by stopping the timers, storing the time on the current question and marking
     * the quiz finished, then hands the quiz to the activity for the next screen.
     */
    public void quizFinished() {
        if (mIsCountdown && (mCountDownTimer != null)) {
            mCountDownTimer.cancel();
        }
        mQuestionTimer.stop();
        // Save off current question time again, since visibility later on will change rendering (which ultimately
        // affects timing)
        long millisInQuestion = SystemClock.elapsedRealtime() - mQuestionTimer.getBase();
        String questionId = getCurrentQuiz().getCurrentQuestionID();
        Question question = getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(questionId);
        question.setViewDuration(millisInQuestion);

        mQuestionTimer.stop();
        getCurrentQuiz().setFinished(true);
        // Have the activity create a quiz report when done.
        String fragmentDetail;
        // The history detail type is kept when the activity is already showing test history. Any
        // other type leads to the quiz report.
        if (!getParentActivity().getDetailFragmentType().equals("FragmentTypeTestHistory")) {
            fragmentDetail = "FragmentTypeQuizReport";
        } else {
            fragmentDetail = "FragmentTypeTestHistory";
        }
        getParentActivity().historicQuizClicked(mParentNodeID, true, false, fragmentDetail, mTestType, mNumQuestions, getCurrentQuiz(), mTestConfig, false);
    }

    /**
     * Casts the host activity, so any host other than CourseContentActivity throws
     * ClassCastException.
     */
    private CourseContentActivity getParentActivity() {
        return (CourseContentActivity) getActivity();
    }

    @Override
    public void onStop() {
        closeQuiz();
        super.onStop();
    }

    /**
     * Does nothing when the model holds no quiz, which can happen before loading has finished.
     */
    private void closeQuiz() {
        if (getCurrentQuiz() != null) {
            // Update question time again, unless the quiz is submitted (its times are final)
            if (!getCurrentQuiz().isFinished()) {
                long millisInQuestion = SystemClock.elapsedRealtime() - mQuestionTimer.getBase();
                String questionId = getCurrentQuiz().getCurrentQuestionID();
                Question question = getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(questionId);
                question.setViewDuration(millisInQuestion);
            }
            // Save off answers
            save();
        }
    }

    private void save() {
        // Passes the current quiz data to the model, which stores it locally.
        IxvaVikApplication.getModel().notifyQuizDataChangedLocally(getCurrentQuiz().getPortalItemQuizData(), false, null);
    }


    /**
     * The model's current quiz is the single shared state for this screen. It is null until it has
     * been set or loaded.
     */
    private Quiz getCurrentQuiz() {
        return IxvaVikApplication.getModel().getCurrentQuiz();
    }

    /**
     * Takes the first mNumQuestions of the already shuffled list; for example, a cap of 10 gives
     * 10 of 25 questions, or all 4 of 4. A null cap uses the given list itself. The parent node's
     * ERP ID is looked up only when there is no test config, and with a config its ID is stored
     * instead.
     */
    private PortalItemQuizData startTest(String testType, ArrayList<Question> questions) {
        ArrayList<Question> quizQuestions = new ArrayList<>();
        if (mNumQuestions == null) {
            quizQuestions = questions;
        } else {
            for (int i = 0; i < mNumQuestions && i < questions.size(); i++) {
                quizQuestions.add(questions.get(i));
            }
        }
        String parentErpId = null;
        if (mTestConfig==null) {
            PortalItemBaseNode nodeFromDb = DBUtils.fetchNodeFromDb(mParentNodeID, IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
            parentErpId = nodeFromDb.getErpID();
        }
        String nowAsString = Utils.getNowAsString();
        // Builds the quiz record with the parent node, creation time, test type and DEVICE. The
        // other arguments are fixed literals passed as given.
        PortalItemQuizData quiz = new PortalItemQuizData(
                quizQuestions,
                "",
                mParentNodeID,
                nowAsString,
                "draft",
                testType,
                0,
                DEVICE,
                parentErpId,
                "structural_node",
                null,
                "random", "0");
        if (mTestConfig != null) {
            quiz.setTest_configurationID(mTestConfig.getId());
        }
        return quiz;
    }

    @Override
    public void docWritten(CouchUserDocument doc) {
        PortalItemQuizData pQuizData = (PortalItemQuizData) doc;
        PortalItemBaseNode nodeFromDb = DBUtils.fetchNodeFromDb(pQuizData.getParent_ID(), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
          String quizTitle = String.format(getResources().getString(R.string.for_quiz), pQuizData.getTest_name(), nodeFromDb.getTitle());
        Quiz quiz = new Quiz(pQuizData, quizTitle);
        IxvaVikApplication.getModel().setCurrentQuiz(quiz);
    }

    /**
     * Database work runs in doInBackground and the view updates in onPostExecute on the main
     * thread. The returned list is the bookmarks, or null when the load failed.
     */
    private class DataLoadTask extends AsyncTask<Bundle, Void, List<BookmarkedItem>> {

        private Bundle mSavedInstanceState;

        @Override
        protected List<BookmarkedItem> doInBackground(Bundle... savedInstanceState) {
            mSavedInstanceState = savedInstanceState[0];
            try {
                Database db = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
                // Get the user bookmarks if needed
                List<BookmarkedItem> bookmarked;
                Database userDatabase = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
                // Bookmarks are queried from the user database only when the model's cache is null
                // or empty, and the result is cached for later runs.
                if (IxvaVikApplication.getModel().getBookmarkedItems() == null || IxvaVikApplication.getModel().getBookmarkedItems().size() == 0) {
                    bookmarked = DBUtils.buildBookmarkList(userDatabase.getView("user_bookmarks").createQuery().run());
                    IxvaVikApplication.getModel().setBookmarkedItems(bookmarked);
                } else {
                    bookmarked = IxvaVikApplication.getModel().getBookmarkedItems();
                }

                // Check if this is a multiselect.
                if (!mMultiParentTest) {
                    DBUtils.buildChildNodeOdcList(db.getView("child_odc_node").createQuery().run(), mParentNodeID, "tests");
                    List<PortalItemResourceNode> testConfigs = DBUtils.buildChildNodeResourceList(db.getView("child_test_config").createQuery().run(), mParentNodeID);
                    List<PortalItemDefaultTestConfiguration> defTestConfigs = DBUtils.buildChildNodeDefaultTestConfigList(db.getView("child_dtc_node").createQuery().run(), mParentNodeID);

                    mTestConfig = findTestConfig(testConfigs, mTestType);
                    mDefaultTestConfig = findDefTestConfig(defTestConfigs, mTestType);
                }

                List<Question> questions = new ArrayList<>();

                List<String> childQuestions = new ArrayList<>();
                List<String> childNodes = new ArrayList<>();
                // The config's question IDs and parent IDs, plus this node, form the sets passed
                // to loadHurdleQuestionData.
                if (mTestConfig != null) {
                    if (mTestConfig.getQuestion_IDs() != null) {
                        childQuestions.addAll(mTestConfig.getQuestion_IDs());
                    }
                    if (mTestConfig.getParent_IDs() != null) {
                        childNodes.addAll(mTestConfig.getParent_IDs());
                    }
                }
                // add this node
                if (mParentNodeID != null) {
                    childNodes.add(mParentNodeID);
                }
                DBUtils.loadHurdleQuestionData(db, childQuestions, childNodes);

                // Source order: the config's explicit question IDs, then questions under the
                // config's parent nodes, then bookmarked items when flagged, and otherwise the
                // questions of this node alone.
                List<String> selectedQuestions = new ArrayList<>();
                if (mTestConfig != null && mTestConfig.getQuestion_IDs() != null) {
                    selectedQuestions = mTestConfig.getQuestion_IDs();
                } else if (mTestConfig != null && mTestConfig.getParent_IDs() != null) {
                    for (String childId : mTestConfig.getParent_IDs()) {
                        // A question under two of these parents is taken once
                        for (String questionId : IxvaVikApplication.getModel().getQuestionsForNode(childId)) {
                            if (!selectedQuestions.contains(questionId)) {
                                selectedQuestions.add(questionId);
                            }
                        }
                    }
                } else if (mGenerateQuizFromFlaggedQuestions) {
                    for (BookmarkedItem item : bookmarked) {
                        // Only active bookmarks of questions loaded for this quiz
                        if (item.getActive() && IxvaVikApplication.getModel().getQuestionFromID(item.getItem_id()) != null) {
                            selectedQuestions.add(item.getItem_id());
                        }
                    }
                } else {
                    // Lookup questions for this node only
                    selectedQuestions = IxvaVikApplication.getModel().getQuestionsForNode(mParentNodeID);
                }
                // Shuffles the IDs so that a capped quiz draws a different random subset each
                // time.
                Collections.shuffle(selectedQuestions);
                // The i < size guard means a cap larger than the pool yields the whole pool. For
                // example, a cap of 20 with 12 IDs gives 12 Questions at positions 0 to 11.
                int questionLimit = mNumQuestions == null ? selectedQuestions.size() : mNumQuestions;
                for (int i = 0; i < questionLimit; i++) {
                    if (i < selectedQuestions.size()) {
                        // Each Question gets its ID and its position. The remaining arguments are
                        // fixed literals.
                        questions.add(new Question(null, 0d, -1, null, selectedQuestions.get(i), i));
                    }
                }
                // Start typical example of quiz
                if (mQuiz == null) {
                    mQuizData = startTest(mTestType, (ArrayList<Question>) questions);
                    mQuizData.create(userDatabase);
                    String quizTitle;
                    if (mTestConfig == null) {
                        PortalItemBaseNode nodeFromDb = DBUtils.fetchNodeFromDb(mQuizData.getParent_ID(), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
                        quizTitle = String.format(getResources().getString(R.string.for_quiz), mQuizData.getTest_name(), nodeFromDb.getTitle());
                    } else {
                        quizTitle = mTestConfig.getTitle();
                    }
                    Quiz quiz = new Quiz(mQuizData, quizTitle);
                    IxvaVikApplication.getModel().setCurrentQuiz(quiz);
                } else {
                    // Resuming relies on the model already holding the injected quiz.
                    mQuizData = getCurrentQuiz().getPortalItemQuizData();
                }
                // Both configs are attached to the current quiz on either path, even when they are
                // null.
                getCurrentQuiz().setTestConfiguration(mTestConfig);
                getCurrentQuiz().setDefaultTestConfiguration(mDefaultTestConfig);
                DebugHandler.log(TAG, "Start load quiz data");
                DBUtils.loadQuizData(userDatabase);
                DebugHandler.log(TAG, "End load quiz data");
                return bookmarked;
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<BookmarkedItem> bookmarked) {
            if (!isAdded()) {
                // The user left the quiz screen before the load finished
                return;
            }
            if (bookmarked == null) {
                // The load failed (printed above): leave the quiz screen as Back does
                getParentActivity().getProgressBar().setVisibility(View.INVISIBLE);
                getParentActivity().onBackPressed();
                return;
            }
            // Hides the timer layout for untimed quizzes.
            if (!getCurrentQuiz().isTimed()) {
                mTimerLayout.setVisibility(View.GONE);
            } else {
                mTimerLayout.setVisibility(View.VISIBLE);
            }
            // Action bar title made from the test type plus a suffix, in title case.
            String title = Utils.convertToTitleCase(mQuizData.getTest_type() + " " + getString(R.string.quiz_test_type_suffix));
            if (title != null) {
                ((IxvaVikActivity) getActivity()).getSupportActionBar().setTitle(title);
            }
            // Fills mTabs before notifying, so the adapter's count includes the new tabs. The
            // strip is then rebuilt, and the pager opens the requested question.
            populateTabs();
            mPagerAdapter.notifyDataSetChanged();
            mSlidingTabLayout.setViewPager(mViewPager);
            // The pager fires no page change when it is already on this page
            getCurrentQuiz().setCurrentQuestionIndex(mCurrentTabPosition);
            mViewPager.setCurrentItem(mCurrentTabPosition);

            // Set total elapsed test time
            long totalTestDuration = ((long) ((getCurrentQuiz().getPortalItemQuizData().getTotalQuestionTimeRaw())) * 1000);
            mTestTimer.setBase(SystemClock.elapsedRealtime() - totalTestDuration);
            // Reset total elapsed question time
            mQuestionTimer.setBase(SystemClock.elapsedRealtime());
            if (!IxvaVikApplication.getModel().getCurrentQuiz().isFinished()) {
                mQuestionTimer.start();
                mTestTimer.start();
            }
            // Tracks a screen view named after the quiz title.
            Utils.trackWithPortalName(getActivity(), getCurrentQuiz().getTitle(), getString(R.string.ga_screen_name_tests), null);
            getParentActivity().getProgressBar().setVisibility(View.INVISIBLE);


        }
    }

    /**
     * Appends one tab per question, titled 1, 2, 3 and so on. mTabs is not cleared here, so each
     * call adds another full set.
     */
    public void populateTabs() {
        int i = 1;
        for (Question question : IxvaVikApplication.getModel().getCurrentQuiz().getQuestions()) {
            Object questionFromID = IxvaVikApplication.getModel().getQuestionFromID(question.getQuestion_id());
            int color = getIndicatorColor(question.getQuestion_id());
            // The same status colour is used for the indicator and the text, with a gray divider.
            // The question object resolved by the model becomes the page content.
            mTabs.add(new QuizPagerItem(String.valueOf(i), color, Color.GRAY, color, questionFromID, i));
            i++;
        }
    }

    /**
     * When right answers are shown, status 1 maps to green, status 2 to red and anything else to
     * grey. Otherwise only status 0 versus any other status matters: grey versus the grey shade.
     */
    private int getIndicatorColor(String question_id) {
        if (QuizUtils.isShow_right_answer()) {
            int status = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question_id);
            if (status == Quiz.ANSWER_CORRECT) {
                return ContextCompat.getColor(getActivity(), R.color.green);
            } else if (status == Quiz.ANSWER_INCORRECT) {
                return ContextCompat.getColor(getActivity(), R.color.red);
            }
            return ContextCompat.getColor(getActivity(), R.color.fitch_grey);
        } else {
            if (IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question_id) == Quiz.ANSWER_NOT_ANSWERED) {
                return ContextCompat.getColor(getActivity(), R.color.fitch_grey);
            }
            return ContextCompat.getColor(getActivity(), R.color.fitch_grey_shade);
        }
    }

    /**
     * Per-tab state. The colours are mutable so an answer can recolour its tab, while the title,
     * divider, question and index stay fixed.
     */
    private class QuizPagerItem {

        private final CharSequence mTitle;
        private int mIndicatorColor;
        private final int mDividerColor;
        private int mTextColour;
        private final Object mQuestion;
        private final int mIndex;

        QuizPagerItem(CharSequence title, int indicatorColor, int dividerColor, int textColour, Object question, int index) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mQuestion = question;
            mIndex = index;
            mTextColour = textColour;
        }

        Fragment createFragment() {
            // Passes this fragment as both answer listeners. mIndex is the 1-based tab number.
            return FragmentQuestionMulFill.newInstance(mQuestion, mIndex,  FragmentQuiz.this, FragmentQuiz.this);
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }

        int getTextColour() {
            return mTextColour;
        }

        public void setIndicatorColor(int indicatorColor) {
            this.mIndicatorColor = indicatorColor;
        }

        public void setTextColour(int textColour) {
            this.mTextColour = textColour;
        }

        Object getQuestion() {
            return mQuestion;
        }
    }

    /**
     * Every answer comes from mTabs. FragmentPagerAdapter calls getItem only when a position has
     * no fragment yet, so a created page keeps its question.
     */
    public class QuizFragmentPagerAdapter extends FragmentPagerAdapter {

        QuizFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs.get(position).createFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        public int getTextColour(int position) {
            return mTabs.get(position).getTextColour();
        }

    }

    private PortalItemOrderedDisplayComponent fetchODC(List<PortalItemOrderedDisplayComponent> items, String id) {

        for (PortalItemOrderedDisplayComponent item:items) {
            if (item.getParent_IDs().get(0).equals(id)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Linear search that returns the first config whose test type equals type. It returns null
     * when none match or the list is empty.
     */
    private PortalItemResourceNode findTestConfig(List<PortalItemResourceNode> configs, String type) {

        for (PortalItemResourceNode testConfig: configs) {
            if (testConfig.getTest_type().equals(type)) {
                return testConfig;
            }
        }
        return null;
    }

    /**
     * Same search as findTestConfig, over the default test configurations.
     */
    private PortalItemDefaultTestConfiguration findDefTestConfig(List<PortalItemDefaultTestConfiguration> configs, String type) {

        for (PortalItemDefaultTestConfiguration testConfig: configs) {
            if (testConfig.getTest_type().equals(type)) {
                return testConfig;
            }
        }
        return null;
    }
    /**
     * DataLoadTask replaces this value unless a config was injected through setTestConfig.
     */
    public void setDefaultTestConfig(PortalItemDefaultTestConfiguration mDefaultTestConfig) {
        this.mDefaultTestConfig = mDefaultTestConfig;
    }

    /**
     * Also marks the test as multi-parent, so DataLoadTask keeps this config instead of looking
     * one up.
     */
    public void setTestConfig(PortalItemResourceNode mTestConfig) {
        this.mTestConfig = mTestConfig;
        mMultiParentTest = true;
    }

    /**
     * Must be called before onCreate to supply the question count and test type, and before
     * loading so that the existing quiz is reused.
     */
    public void setQuiz(Quiz mQuiz) {
        this.mQuiz = mQuiz;
    }

    /**
     * Read only in onCreate and only when no quiz was injected. It supplies the question cap and
     * the test type.
     */
    public void setQuizSetupData(QuizSetupData data) {
        this.mQuizSetupData = data;
    }
}
