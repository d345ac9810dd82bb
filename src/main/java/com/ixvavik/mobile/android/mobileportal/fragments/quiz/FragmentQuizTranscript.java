/*
 * Shows the transcript of a finished quiz held as the application model's current quiz. The
 * summary fields (finish date, total time, score, average time, question counts) are filled in
 * onActivityCreated. A background task then passes question and parent IDs to
 * DBUtils.loadHurdleQuestionData for the selected sitting's database, and only afterwards attaches
 * an adapter that builds one row per question. Tapping a row hands that row's position and the
 * quiz to the host CourseContentActivity. The view fields are set in onCreateView and must exist
 * before onActivityCreated uses them, and the host must be a CourseContentActivity or the casts
 * throw.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.ixvavik.mobile.android.mobileportal.QuizUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.Question;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentQuizTranscript extends Fragment {

	public static final String TAG = "FragmentQuizTranscript";

	private ListView mResultListView;

	private TextView mScoreTv;

	private TextView mFinishDateTv;
	private TextView mTotalTimeTv;
	private TextView mAverageTimeTv;
	private TextView mTotalQuestionsTv;
	private TextView mAnsweredQuestionsTv;
	private TextView mCorrectAnswersTv;
	private String mBullet;

	private boolean[] mExpandedStatuses;

	public FragmentQuizTranscript() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this fragment instance across configuration changes, so a running QuestionLoad
		// still belongs to the same fragment when it finishes.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflating with a null parent means the root's layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.activity_quiz_result, null);

		mBullet = getResources().getString(R.string.bullet);

		mResultListView = (ListView) view.findViewById(R.id.result_list);
		mScoreTv = (TextView) view.findViewById(R.id.result_score_label);
		mFinishDateTv = (TextView) view.findViewById(R.id.result_finish_date);
		mTotalTimeTv = (TextView) view.findViewById(R.id.result_total_time_label);
		mAverageTimeTv = (TextView) view.findViewById(R.id.result_average_label);
		mTotalQuestionsTv = (TextView) view.findViewById(R.id.result_total_qs_value);
		mAnsweredQuestionsTv = (TextView) view.findViewById(R.id.result_answered_value);
		mCorrectAnswersTv = (TextView) view.findViewById(R.id.result_correct_value);

		return view;

	}

	private CourseContentActivity getParentActivity() {

		return (CourseContentActivity) getActivity();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The listener reads the current quiz when the row is tapped, not when it is set up. The
		// list position is passed as the question index.
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				PortalItemQuizData pid = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData();
				Quiz currentQuiz = IxvaVikApplication.getModel().getCurrentQuiz();
				getParentActivity().loadCompletedQuiz(pid.getParent_ID(), pid.getTest_type(), position, currentQuiz);

			}
		});

		String finishDate = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getEnd_time();
		mFinishDateTv.setText(Utils.getLongMonthDateString(finishDate));
		mTotalTimeTv.setText(getString(R.string.label_total_time,
				IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getTotalQuestionTime()));

		// Fills the average, total, answered and correct counts from the same quiz data used for
		// the date and total time above.
		calculateAverageTotalCorrect(IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData());

		mScoreTv.setText(getString(R.string.label_score, IxvaVikApplication.getModel().getCurrentQuiz()
				.getPortalItemQuizData().getScore()));

		((CourseContentActivity) getActivity()).getProgressBar().setVisibility(View.VISIBLE);
		// The progress bar shown here is hidden again in onPostExecute once the adapter is set.
		new QuestionLoad().execute();

	}

	/**
	 * Only questions whose answer result is non-null count as answered, and only their view
	 * durations are summed. For example, with durations 10 (correct) and 25 (wrong) plus one
	 * unanswered question: answered is 2, correct is 1, total is 35.0, and the average is 17.
	 */
	private void calculateAverageTotalCorrect(PortalItemQuizData pid) {

		int answered = 0;
		double totalDuration = 0.0;
		int correctAnswers = 0;
		for (Question question : pid.getQuestionsArray()) {
			if (question.isAnswer_result() != null) {
				totalDuration += question.getView_duration();
				answered++;
				if (question.isAnswer_result()) {
					correctAnswers++;
				}
			}
		}
		int averageTime = 0;
		if (answered > 0) {
			// The cast binds to totalDuration before the division, so this is integer division and
			// truncates, as in (int) 35.0 / 2 = 17. The answered > 0 guard leaves the average at 0
			// when nothing was answered.
			averageTime = (int) totalDuration / answered;
		}
		mAverageTimeTv.setText(getString(R.string.label_average_per_q, averageTime));
		// Total counts every question in the quiz data, including unanswered ones.
		mTotalQuestionsTv.setText(String.valueOf(pid.getQuestionsArray().size()));
		mAnsweredQuestionsTv.setText(String.valueOf(answered));
		mCorrectAnswersTv.setText(String.valueOf(correctAnswers));
	}

	/**
	 * Runs the database load off the main thread, then builds the list on the main thread.
	 */
	private class QuestionLoad extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			List<String> questionIds = new ArrayList<String>();
			List<String> parentIds = new ArrayList<String>();
			PortalItemResourceNode pirn = IxvaVikApplication.getModel().getCurrentQuiz().getTestConfiguration();
			try {

				// A missing test configuration, or null ID lists inside it, leaves the matching
				// lists empty instead of failing.
				Database database = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
				if (pirn != null) {
					if (pirn.getQuestion_IDs() != null) {
						questionIds.addAll(pirn.getQuestion_IDs());
					}
					if (pirn.getParent_IDs() != null) {
						parentIds.addAll(pirn.getParent_IDs());
					}
				}
				// The quiz's own parent ID is appended after any configured parent IDs, and
				// duplicates are not removed.
				String parentId = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getParent_ID();
				if (parentId != null) {
					parentIds.add(parentId);
				}
				DBUtils.loadHurdleQuestionData(database, questionIds, parentIds);

			} catch (CouchbaseLiteException e) {
				// Database and IO errors are only printed, so onPostExecute still runs and builds
				// the list from whatever the model already holds.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			if (!isAdded()) {
				// The user left the screen before the questions were loaded
				return;
			}

			// The resource ID 0 is never used, because getView is overridden and inflates its own
			// row layout.
			ResultArrayAdapter adapter = new ResultArrayAdapter(getActivity(), 0, IxvaVikApplication.getModel().getCurrentQuiz()
					.getQuestions());
			mResultListView.setAdapter(adapter);
			((CourseContentActivity) getActivity()).getProgressBar().setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds one row per question: the row number is the list position plus one, its circle colour
	 * shows the result, and it carries the question's title and, optionally, its viewing time.
	 */
	private class ResultArrayAdapter extends ArrayAdapter<Question> {

		private LayoutInflater mInflater;

		public ResultArrayAdapter(Context context, int textViewResourceId, List<Question> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// Rows are keyed by the question's ID, which is used both to look up the full question
			// in the model and to look up its answer record in the quiz data.
			return populateView(index, getItem(index).getQuestion_id(), convertView);
		}

		private View populateView(int index, String itemId, View convertView) {

			// The model returns an untyped object; only multiple-choice and fill-in-the-blanks
			// questions get a populated row.
			Object pi = IxvaVikApplication.getModel().getQuestionFromID(itemId);
			if (pi instanceof PortalItemMultipleChoiceQuestion) {
				PortalItemMultipleChoiceQuestion pimcq = (PortalItemMultipleChoiceQuestion) pi;
				if (pimcq != null && pimcq.getAnswers() != null) {
					if (convertView == null) {
						// A recycled row is reused when one is offered; otherwise a new one is
						// inflated.
						convertView = mInflater.inflate(R.layout.item_quiz_result_list, null);
					}
					Question q = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(itemId);
					Boolean result = q.isAnswer_result();

					TextView number = (TextView) convertView.findViewById(R.id.result_question_number);
					number.setText(String.valueOf(index + 1));

					// Green is the default for a correct result, red for a wrong one, and clear
					// when the result is null (unanswered).
					int ref = R.drawable.circle_green;
					if (result != null) {
						if (!result) {
							ref = R.drawable.circle_red;
						}
					} else {
						ref = R.drawable.circle_clear;
					}

					number.setBackgroundResource(ref);

					TextView title = (TextView) convertView.findViewById(R.id.result_question_title);
					title.setText(Html.fromHtml(pimcq.getTitle()));
					TextView time = (TextView) convertView.findViewById(R.id.result_question_time);
					// The visibility is set in both branches, so a recycled row never keeps a
					// state from an earlier question.
					if (QuizUtils.isShow_times_in_test_results()) {
						time.setVisibility(View.VISIBLE);
						time.setText(Utils.getTimeInQuizFormat(q.getView_duration()));
					} else {
						time.setVisibility(View.GONE);
					}

					return convertView;
				}
			} else if (pi instanceof PortalItemFillBlanksQuestion) {
				// The same steps as the multiple-choice branch, except that this row requires a
				// non-null answer tolerance instead of an answer list. When neither branch
				// applies, a freshly inflated, unfilled row is returned, and any recycled view is
				// ignored.
				final PortalItemFillBlanksQuestion pifbq = (PortalItemFillBlanksQuestion) pi;
				if (pifbq != null && pifbq.getAnswerTolerance() != null) {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.item_quiz_result_list, null);
					}
					Question q = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(itemId);
					Boolean result = q.isAnswer_result();

					TextView number = (TextView) convertView.findViewById(R.id.result_question_number);
					number.setText(String.valueOf(index + 1));
					int ref = R.drawable.circle_green;
					if (result != null) {
						if (!result) {
							ref = R.drawable.circle_red;
						}
					} else {
						ref = R.drawable.circle_clear;
					}
					number.setBackgroundResource(ref);

					TextView title = (TextView) convertView.findViewById(R.id.result_question_title);
					title.setText(Html.fromHtml(pifbq.getTitle()));
					TextView time = (TextView) convertView.findViewById(R.id.result_question_time);
					if (QuizUtils.isShow_times_in_test_results()) {
						time.setVisibility(View.VISIBLE);
						time.setText(Utils.getTimeInQuizFormat(q.getView_duration()));
					} else {
						time.setVisibility(View.GONE);
					}
					return convertView;
				}
			}
			// Unknown or answerless question: show an empty row
			return mInflater.inflate(R.layout.item_quiz_result_list, null);
		}
	}
}
