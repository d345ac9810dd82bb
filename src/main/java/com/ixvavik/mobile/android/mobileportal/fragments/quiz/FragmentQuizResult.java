/*
 * Shows one cell per question of the model's current quiz, numbered from 1. Each cell is coloured
 * by its answer state, and the current question is in bold. The adapter stores nothing itself, so
 * every count and cell is read from IxvaVikApplication.getModel().getCurrentQuiz() at draw time.
 * The adapter is created on the first onResume. updateViews redraws the cells and moves the
 * selection to the current question, and it needs that adapter to exist already.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvavik.mobile.android.mobileportal.QuizUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;

public class FragmentQuizResult extends Fragment {

	private View mRootView;
	private ArrayAdapter<String> mAdapter;
	private AdapterView<ArrayAdapter<String>> mAdapterView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_quiz_result, null);
		mAdapterView = (AdapterView<ArrayAdapter<String>>) mRootView.findViewById(R.id.quiz_results_holder);
		mAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap only updates the model's index; the bold styling moves on the next redraw,
				// for example after updateViews.
				IxvaVikApplication.getModel().getCurrentQuiz().setCurrentQuestionIndex(position);
			}
		});
		return mRootView;
	}

	@Override
	public void onResume() {
		// The adapter is built only once, so later resumes keep the existing one and skip the
		// initial updateViews.
		if (mAdapter == null) {
			mAdapter = new ResultAdapter(getActivity(),
					R.layout.layout_quiz_result_item);
			mAdapterView.setAdapter(mAdapter);
			updateViews();
		}
		super.onResume();
	}

	public void updateViews() {
		mAdapter.notifyDataSetChanged();
		mAdapterView.setSelection(IxvaVikApplication.getModel().getCurrentQuiz()
				.getCurrentQuestionIndex());
		// getSelectedView can be null when the selected cell is not laid out, so the scroll
		// happens only when that cell exists.
		if (mAdapterView.getSelectedView() != null) {
			mAdapterView.scrollTo(mAdapterView.getSelectedView().getLeft(),
					mAdapterView.getSelectedView().getTop());
		}
	}

	public void setVisible(boolean visible) {
		mRootView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private class ResultAdapter extends ArrayAdapter<String> {
		LayoutInflater mInflater;

		public ResultAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}

		private Quiz getQuiz() {
			return IxvaVikApplication.getModel().getCurrentQuiz();
		}

		@Override
		public int getCount() {
			return getQuiz().getQuestionCount();
		}

		public int getQuestionBackgroundColour(Object entryAtIndex,
				boolean showAnswer) {
			// Questions that are not multiple choice always get the not-answered colour. With
			// showAnswer off, status 1 or 2 gives the neutral answered colour; with it on, status
			// 1 gives the correct colour and status 2 the incorrect colour.
			if (entryAtIndex instanceof PortalItemMultipleChoiceQuestion) {
				PortalItemMultipleChoiceQuestion mcEntry = (PortalItemMultipleChoiceQuestion) entryAtIndex;
				int answeredStatus = getQuiz().getAnsweredStatusForQuestion(
						mcEntry.getId());

				// answered status: 1 = correct, 2 = incorrect
				int ret = R.color.question_not_answered;
				if (showAnswer) {
					if (answeredStatus == Quiz.ANSWER_CORRECT) {
						ret = R.color.question_answered_correct;
					} else if (answeredStatus == Quiz.ANSWER_INCORRECT) {
						ret = R.color.question_answered_incorrect;
					}
				} else {
					if (answeredStatus == Quiz.ANSWER_CORRECT
							|| answeredStatus == Quiz.ANSWER_INCORRECT) {
						ret = R.color.question_answered;
					}
				}
				return getActivity().getResources().getColor(ret);
			}
			return getActivity().getResources().getColor(
					R.color.question_not_answered);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_quiz_result_item, null);
			}
			

			ret = convertView;
			TextView textView = ((TextView) ret.findViewById(R.id.text1));
			// Labels start at 1, so position 0 is formatted with R.string.q and the number 1.
			textView.setText(String.format(getResources().getString(R.string.q), position + 1));
			
			if (getQuiz().getCurrentQuestionIndex() == position) {
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				textView.setTypeface(null, Typeface.NORMAL);
			}
			
			// Whether correct and incorrect answers get their own colours is decided by
			// QuizUtils.isShow_right_answer().
			ret.setBackgroundColor(getQuestionBackgroundColour(getQuiz().getQuestionAtIndex(position), QuizUtils.isShow_right_answer()));
			return ret;
		}

	}

}
