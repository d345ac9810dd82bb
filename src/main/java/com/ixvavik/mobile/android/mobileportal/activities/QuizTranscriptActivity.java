/*
 * Shows the results of the model's current quiz: finish date, total time, score, counts of total,
 * answered and correct questions, the average time per answered question, and one row per
 * question. Question rows are built by ResultArrayAdapter, which reads each question's title from
 * the model by its ID and its outcome from the current quiz's question map. Like QuizActivity, it
 * sets the quiz-in-progress flag on resume and clears it on destroy.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.QuizUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.Question;

import java.util.List;

/**
 * 
 * View that shows the user their results for the current quiz and the current question statuses
 *
 */
public class QuizTranscriptActivity extends IxvaVikActivity {

	private ListView mResultListView;
	private TextView mScoreTv;
	private TextView mFinishDateTv;
	private TextView mAverageTimeTv;
	private TextView mTotalTimeTv;
	private TextView mTotalQuestionsTv;
	private TextView mAnsweredQuestionsTv;
	private TextView mCorrectAnswersTv;
	/**
	 * One flag per quiz question, indexed by list position. A row click flips its flag and redraws
	 * the visible rows.
	 */
	private boolean [] mExpandedStatuses;
	private String mBullet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_result);
		mBullet = getResources().getString(R.string.bullet);
		mResultListView = (ListView) findViewById(R.id.result_list);
		// Sized from the current quiz's question count, so clicking a position at or beyond that
		// count would go out of bounds.
		mExpandedStatuses = new boolean[IxvaVikApplication.getModel().getCurrentQuiz().getQuestionCount()];
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				mExpandedStatuses[position] = !mExpandedStatuses[position];
				mResultListView.invalidateViews();
			}
		});
		mScoreTv = (TextView) findViewById(R.id.result_score_label);
		mFinishDateTv = (TextView) findViewById(R.id.result_finish_date);
		mTotalTimeTv = (TextView) findViewById(R.id.result_total_time_label);
		mAverageTimeTv = (TextView) findViewById(R.id.result_average_label);
		mTotalQuestionsTv = (TextView) findViewById(R.id.result_total_qs_value);
		mAnsweredQuestionsTv = (TextView) findViewById(R.id.result_answered_value);
		mCorrectAnswersTv = (TextView) findViewById(R.id.result_correct_value);
		String dateString = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getEnd_time();
		mFinishDateTv.setText(Utils.getLongMonthDateString(dateString));
		mTotalTimeTv.setText(getString(R.string.label_total_time, IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getTotalQuestionTime()));
		calculateAverageTotalCorrect(IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData());
		mScoreTv.setText(getString(R.string.label_score, IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getScore()));
		ResultArrayAdapter adapter = new ResultArrayAdapter(this, 0, IxvaVikApplication.getModel().getCurrentQuiz().getQuestions());
		mResultListView.setAdapter(adapter);
		Utils.trackWithPortalName(this, 
				IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getTest_name(), 
				getString(R.string.ga_screen_name_test_results), 
				IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getTest_type());

	}

	/**
	 * A question counts as answered when its answer result is non-null, and only answered
	 * questions add to the time total and the average. For example, view durations of 10 and 25
	 * with a third question unanswered give count 2, total 35 and an average of 17. The cast
	 * applies before the division, so the division is done on integers and drops the remainder.
	 * With no answered questions the average is 0, which avoids dividing by zero.
	 */
	private void calculateAverageTotalCorrect(PortalItemQuizData portalItemQuizData) {

		double totalTime = 0;
		int count = 0;
		int correctCount = 0;
		//find all answered questions from the quiz
		for (Question question : portalItemQuizData.getQuestionsArray()) {
			if (question.isAnswer_result() != null) { // answered
				totalTime += question.getView_duration();
				count++;
				if (question.isAnswer_result()) { //correct questions
					correctCount++;
				}
			}
		}
		int averageTime = count > 0 ? (int) totalTime / count : 0;
		mAverageTimeTv.setText(getString(R.string.label_average_per_q, averageTime));
		// The total counts every question, including unanswered ones.
		mTotalQuestionsTv.setText(String.valueOf(portalItemQuizData.getQuestionsArray().size()));
		mAnsweredQuestionsTv.setText(String.valueOf(count));
		mCorrectAnswersTv.setText(String.valueOf(correctCount));
	}

	@Override
	protected void onDestroy() {
		IxvaVikApplication.getModel().setQuizInProgress(false);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		IxvaVikApplication.getModel().setQuizInProgress(true);
		super.onResume();
	}
	
	private class ResultArrayAdapter extends ArrayAdapter<Question> {
		private LayoutInflater mInflater;
		
		public ResultArrayAdapter(QuizTranscriptActivity context, int textViewResourceId, List<Question> objects) {

			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Question question = getItem(position);
			return populateView(position, question.getQuestion_id(), convertView);
		}

		private View populateView(int position, String question_id, View convertView) {
			View returnView = null;

			// The question's title comes from the model's lookup by ID. Its answer outcome and
			// view time come from the current quiz's question map under the same ID.
			Object object = IxvaVikApplication.getModel().getQuestionFromID(question_id);
			if (object instanceof PortalItemMultipleChoiceQuestion) {
				PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion)object;
				if (question != null) {
					if (question.getAnswers() != null) {
						
						// A recycled row is reused only in this branch; in every other case the
						// method inflates a new row.
						if (convertView == null) {
							convertView = mInflater.inflate(R.layout.item_quiz_result_list, null);
						}
						Question questionTemp = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(question_id);
						Boolean answerResult = questionTemp.isAnswer_result();
						
						TextView textViewTemp = (TextView) convertView.findViewById(R.id.result_question_number);
						textViewTemp.setText(String.valueOf(position + 1));
						// Green means correct, red means wrong, and clear means the question was
						// not answered.
						if (answerResult != null) {
							textViewTemp.setBackgroundResource(answerResult ? R.drawable.circle_green: R.drawable.circle_red);
						} else {
							textViewTemp.setBackgroundResource(R.drawable.circle_clear);
						}

						textViewTemp = (TextView) convertView.findViewById(R.id.result_question_title);
						textViewTemp.setText(question.getTitle());
						
						// time for question
						textViewTemp = (TextView) convertView.findViewById(R.id.result_question_time);
						// Per-question times are shown or hidden according to a global quiz
						// setting.
						if (QuizUtils.isShow_times_in_test_results()) {
							textViewTemp.setVisibility(View.VISIBLE);
							textViewTemp.setText(Utils.getTimeInQuizFormat(questionTemp.getView_duration()));
						} else {
							textViewTemp.setVisibility(View.GONE);
						}

						returnView = convertView;
					}
				}
			} else if (object instanceof PortalItemFillBlanksQuestion) {
				// fill in the blanks questions get the default row below
			}
			// Fill-in-the-blanks questions, unknown types and multiple-choice questions without
			// answers all get a freshly inflated row whose fields are left unset.
			if (returnView == null) {
				returnView = mInflater.inflate(R.layout.item_quiz_result_list, null);
			}
			return returnView;
		}
	}
}
