/*
 * Loads a question by the ID in the intent's "QUESTIONID" extra and shows it read-only: its ERP
 * ID, its title and options, its answers with the correct one in green, the justification and any
 * images. A bookmark star toggles the question's bookmark. Each toggle keeps three things in step:
 * the BookmarkedItem document in the sitting's user database, the matching entry in the model's
 * in-memory bookmark list, and the star image with bookmarkFlag. It then notifies the model's
 * BookmarksChangedListener. A help button opens the helpdesk ticket screen with the question's ERP
 * ID. Tapping an image hands its cached bitmap to the model and opens the zoom screen.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.couchbase.lite.CouchbaseLiteException;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentQuiz;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.views.ImageViewWithBitmapCache;

import java.util.List;

/**
 * Show a bookmarked question with its details. The bookmark can be toggled on or off,
 * or a Helpdesk ticket can be raised for the question.
 *
 */
@SuppressWarnings("unchecked")
public class BookmarkDetailsActivity extends IxvaVikActivity implements View.OnClickListener {

	// Bookmark star and its current state.
	private ImageView mBookmarkImage;
	/**
	 * True exactly when the bright star is shown, meaning the current bookmark is active.
	 */
	private Boolean bookmarkFlag;

    //
    // Model objects.
    //
    private BookmarkedItem currBookmarkedItem;
    /**
     * Position of the question's bookmark in the model's bookmark list. It is recomputed on each
     * star tap, because the list may have been replaced since onCreate.
     */
    private int currBookmarkedItemIndex;
    /**
     * Holds the multiple choice or fill-blanks question that is shown. It is null or some other
     * type when the ID does not match, and then only the star and help button work.
     */
    private Object mQuestion;
    private FragmentQuiz mParentFragment;
    private LayoutInflater mInflater;
    private BookmarksChangedListener mBookmarksChangedListener;
    private boolean mIsTimed;
    private int mState;
    private String mStartTime;
    /**
     * Bullet string from resources, put before each option line of the title.
     */
    private String mBullet;
    /**
     * Built in onCreate as the correct-answer label, the correct letter and ".\n", and shown
     * before the justification.
     */
    String mCorrectAnswerText;

    //
    // Views.
    //
    private LinearLayout mAnswerDetailsHolder, mAnswerHolder;
    /**
     * Their cached bitmaps are what the image click listener passes on for zooming.
     */
    private ImageViewWithBitmapCache mQuestionImageView, mJustificationImageView;
    /**
     * Set to GONE when the question has no image of that kind.
     */
    private View mQuestionImageViewHolder, mJustificationImageViewHolder;
    private TextView mAnswerDetails, mQuestionIDTextView, mQuestionTitleTextView;
    
    private Button mHelpButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		String questionId = i.getStringExtra("QUESTIONID");

		Object obj = IxvaVikApplication.getModel().getQuestionFromID(questionId);
		setContentView(R.layout.activity_question_multiple_choice_bookmark);
		mBullet = getResources().getString(R.string.bullet);
		
		mQuestionIDTextView = (TextView)findViewById(R.id.question_id );
		
		mQuestionTitleTextView = (TextView)findViewById(R.id.question_title );
		mAnswerDetailsHolder = (LinearLayout)findViewById(R.id.answer_explanation_holder);
		mAnswerDetails = (TextView)findViewById(R.id.answer_explanation_text);
		mAnswerHolder = (LinearLayout)findViewById(R.id.answer_holder);
		
		mQuestionImageView = (ImageViewWithBitmapCache)findViewById(R.id.question_image);
		mQuestionImageViewHolder = findViewById(R.id.question_image_holder);
		mJustificationImageView = (ImageViewWithBitmapCache)findViewById(R.id.justification_image);
		mJustificationImageViewHolder = findViewById(R.id.justification_image_holder);
		
		// May be null, so every notify below is guarded.
		mBookmarksChangedListener = IxvaVikApplication.getModel().getBookmarksChangedListener();
		
		View.OnClickListener onImageClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ImageViewWithBitmapCache imageView = (ImageViewWithBitmapCache)v;
				Bitmap bm = imageView.getCachedBitmap();
				
				// The bitmap reaches ZoomedImageActivity through the model, not through the
				// intent.
				IxvaVikApplication.getModel().setBitmapForZooming(bm);
				
				Intent intent = new Intent(BookmarkDetailsActivity.this, ZoomedImageActivity.class);
				startActivity(intent);
			}
		};
		
		
		
		
		
		/* Show a bright star if the question has an active bookmark, a grey one otherwise.
		 * An inactive bookmark of the question is kept too, so the star can turn it back on. */
		bookmarkFlag = false;
		mBookmarkImage = (ImageView)findViewById(R.id.bookmark_image_id);
		// Grey is the default and is replaced only when an active bookmark is found.
		mBookmarkImage.setImageResource(R.drawable.bookmark_star_grey_large);
		List<BookmarkedItem> bookmarkedItems = IxvaVikApplication.getModel().getBookmarkedItems();

		// Every matching entry sets currBookmarkedItem and its index, and the loop stops at the
		// first active match. For [Q inactive, Q inactive] the entry at index 1 is kept with a
		// grey star. For [Q inactive, Q active] it stops at index 1 with a bright star.
		for (int j = 0; j < bookmarkedItems.size(); j++) {
			BookmarkedItem bmi = bookmarkedItems.get(j);

			if (bmi.getItem_id().equals(questionId)) {
				currBookmarkedItem = bmi;
				currBookmarkedItemIndex = j;
				if (bmi.getActive()) {
					mBookmarkImage.setImageResource(R.drawable.bookmark_star_bright_large);
					bookmarkFlag = true;
					break;
				}
			}
		}
		
		mBookmarkImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sync service replaces the model's bookmark list whenever the bookmarks change,
				// so the question's bookmark is found again in the current list (added while missing).
				if (currBookmarkedItem != null) {
					// Picks the last entry with this question ID. If there is none, the kept item
					// is appended, so the get(currBookmarkedItemIndex) calls below stay in range.
					List<BookmarkedItem> current = IxvaVikApplication.getModel().getBookmarkedItems();
					currBookmarkedItemIndex = -1;
					for (int j = 0; j < current.size(); j++) {
						if (questionId.equals(current.get(j).getItem_id())) {
							currBookmarkedItemIndex = j;
						}
					}
					if (currBookmarkedItemIndex < 0) {
						current.add(currBookmarkedItem);
						currBookmarkedItemIndex = current.size() - 1;
					}
				}
				// Three cases: an active bookmark is switched off, a missing bookmark is created,
				// and an inactive one is switched back on.
				if (bookmarkFlag) {
					mBookmarkImage.setImageResource(R.drawable.bookmark_star_grey_large);
					bookmarkFlag = false;

					// The document is written first. A failed write is only logged, so the star
					// and the list still change.
					currBookmarkedItem.setActive(false);
					currBookmarkedItem.setDate(Utils.getNowAsString());

					try {
						currBookmarkedItem.update();
					} catch (CouchbaseLiteException e) {
						e.printStackTrace();
					}

					// After the list is replaced, its entry can be a different object from
					// currBookmarkedItem, so it is updated separately.
					IxvaVikApplication.getModel().getBookmarkedItems().get(currBookmarkedItemIndex).setActive(false);
					IxvaVikApplication.getModel().getBookmarkedItems().get(currBookmarkedItemIndex).setDate(Utils.getNowAsString());

					// Notify the listener that the bookmarks have changed.
					if (mBookmarksChangedListener != null) {
						mBookmarksChangedListener.bookmarksDataChangedLocally();	
					}					
				} else if (currBookmarkedItem == null) {
					// The question has no bookmark yet: create one in the user database.
					mBookmarkImage.setImageResource(R.drawable.bookmark_star_bright_large);
					bookmarkFlag = true;

					// A new document gets its type, the question ID, active=true and the current
					// time. It is stored in the selected sitting's user data database.
					currBookmarkedItem = new BookmarkedItem();
					currBookmarkedItem.setType(BookmarkedItem.DOC_TYPE);
					currBookmarkedItem.setItem_id(questionId);
					currBookmarkedItem.setActive(true);
					currBookmarkedItem.setDate(Utils.getNowAsString());
					try {
						currBookmarkedItem.create(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()));
					} catch (CouchbaseLiteException e) {
						e.printStackTrace();
					}

					IxvaVikApplication.getModel().getBookmarkedItems().add(currBookmarkedItem);
					// The new item is the last element, so its index is size - 1.
					currBookmarkedItemIndex = IxvaVikApplication.getModel().getBookmarkedItems().size() - 1;

					if (mBookmarksChangedListener != null) {
						mBookmarksChangedListener.bookmarksDataChangedLocally();
					}
				} else {
					// Re-activates an existing inactive bookmark, in the same order as the branch
					// that switches one off.
					mBookmarkImage.setImageResource(R.drawable.bookmark_star_bright_large);
					bookmarkFlag = true;
					
					currBookmarkedItem.setActive(true);
					currBookmarkedItem.setDate(Utils.getNowAsString());

					try {
						currBookmarkedItem.update();
					} catch (CouchbaseLiteException e) {
						e.printStackTrace();
					}

					IxvaVikApplication.getModel().getBookmarkedItems().get(currBookmarkedItemIndex).setActive(true);
					IxvaVikApplication.getModel().getBookmarkedItems().get(currBookmarkedItemIndex).setDate(Utils.getNowAsString());

					// Notify the listener that the bookmarks have changed.
					if (mBookmarksChangedListener != null) {
						mBookmarksChangedListener.bookmarksDataChangedLocally();	
					}
				}
			}
		});
		
		/* Button for raising a Helpdesk ticket about the question. */
		mHelpButton = (Button) this.findViewById(R.id.id_help_button);
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The ERP ID stays empty when the question is missing or of neither type, and the
				// extra is still sent.
				String erpID = "";
				// The question is looked up again at tap time rather than read from mQuestion.
				Object obj = IxvaVikApplication.getModel().getQuestionFromID(questionId);
				if (obj != null) {
					if (obj instanceof PortalItemFillBlanksQuestion) {
						PortalItemFillBlanksQuestion question = (PortalItemFillBlanksQuestion) obj;
						erpID = question.getErpID();
					} else if (obj instanceof PortalItemMultipleChoiceQuestion) {
						PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion) obj;
						erpID = question.getErpID();
					}
				}

				Intent intent = new Intent(getApplicationContext(), HelpdeskTicketSubmitQueryActivity.class);
				intent.putExtra("QuestionID", erpID);
				startActivity(intent);
			}
		});
		
		mQuestionImageView.setOnClickListener(onImageClickListener);
		mJustificationImageView.setOnClickListener(onImageClickListener);
		
		mQuestion = obj;

		// Question content is filled only when the layout has a question ID view.
		if (mQuestionIDTextView != null) {
			if (mQuestion instanceof PortalItemMultipleChoiceQuestion) {
				final PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion)mQuestion;
				
				TextView answer;
				mAnswerHolder.removeAllViews();
				
				View view = null;

				// The ERP ID is shown wrapped in square brackets.
				mQuestionIDTextView.setText("[" + question.getErpID() + "]");

				if (question.getAnswers() != null) {
					int length = question.getAnswers().size();
					String text;
					for (int answerIndex = 0; answerIndex < length; answerIndex++) {
						// The letter comes from the index, so 0 gives "A" and 2 gives "C". The
						// answer's HTML is reduced to plain text by fromHtml().toString().
						text = String.valueOf((char)('A' + answerIndex)) + ". " + HtmlCompat.fromHtml(question.getAnswers().get(answerIndex), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
						if (text.length() > 0) {
							view = getLayoutInflater().inflate(R.layout.layout_multiple_choice_answer_item, null);
							answer = ((TextView)view.findViewById(R.id.text1));
							answer.setText(text);
							// questionAnswered reads this plain tag back as an Integer, so it must
							// stay an int.
							answer.setTag(answerIndex);
							answer.setTag(R.id.answer_key_id, answerIndex);
							answer.setOnClickListener(this);
							// The correct answer gets an opaque green background; alpha 0xff is
							// the top byte of the ARGB value.
							if (question.getCorrect_answer_index() == answerIndex) {
								answer.setBackgroundColor(0xff00aa00);
							}
							mAnswerHolder.addView(view);
						}
					}
				} //if (question.getAnswers() != null)
				
				TextView answerTextView = (TextView)mAnswerDetails.findViewById(R.id.answer_explanation_text );
				// For a correct index of 1, this gives the correct-answer label, then " B.\n".
				mCorrectAnswerText = getString(R.string.correct_answer_text) + " " + String.valueOf((char)(question.getCorrect_answer_index() + 'A')) + ".\n";

				answerTextView.setText(mCorrectAnswerText + question.getJustification());
				mAnswerDetailsHolder.setVisibility(View.VISIBLE);
				
				String imageName = question.getJustification_image();
				// An image is loaded only when its name is non-null; otherwise its holder is
				// hidden.
				if (imageName != null)
				{
					Utils.loadAttachment(mJustificationImageView, this, question, imageName, null);
					mJustificationImageViewHolder.setVisibility(View.VISIBLE);
				}
				else
				{
					mJustificationImageViewHolder.setVisibility(View.GONE);
				}
				
				
				imageName = question.getQuestion_image();
				if (imageName != null)
				{
					Utils.loadAttachment(mQuestionImageView, this, question, imageName, null);
					mQuestionImageViewHolder.setVisibility(View.VISIBLE);
				}
				else
				{
					mQuestionImageViewHolder.setVisibility(View.GONE);
				}

				
				
				// Builds the title, a blank line, then one line per option. For two options:
				// title, "\n\n", bullet + option 1 + "\n", bullet + option 2 + "\n".
				StringBuffer stringBuffer = new StringBuffer(question.getTitle());
				if (question.getOptions() != null) {
					int length = question.getOptions().size();
					stringBuffer.append('\n');
					stringBuffer.append('\n');
					for (int a = 0; a < length; a++) {
						stringBuffer.append(mBullet);
						stringBuffer.append(question.getOptions().get(a));
						stringBuffer.append('\n');
					}	
				}
				mQuestionTitleTextView.setText(stringBuffer.toString());

			} else if (mQuestion instanceof PortalItemFillBlanksQuestion) {

				// A fill-blanks question shows only the blank answer item layout. Its ID and title
				// are not filled.
				mAnswerHolder.removeAllViews();
				
				View view = getLayoutInflater().inflate(R.layout.layout_fill_blank_answer_item, null);
				mAnswerHolder.addView(view);
			}
		} // if (mQuestionIDTextView != null)
	} //protected void onCreate(Bundle savedInstanceState) {

	@Override
	public void onClick(View v) {
		// Each answer row set up in onCreate routes its tap here.
		questionAnswered(v);
	}
	
	private void questionAnswered(View view) {
		// Reads the Integer index stored by setTag in onCreate, then makes the answer and
		// explanation holders visible.
		int answerKey = (Integer) view.getTag();
		
		mAnswerHolder.setVisibility(View.VISIBLE);
		mAnswerDetailsHolder.setVisibility(View.VISIBLE);
	}

	private int getBackgroundColourForAnswerIndex(int index) {
		return Color.WHITE;
	}

    /**
     * Called after each local bookmark change so the holder of the model's listener can react.
     */
    public interface BookmarksChangedListener
    {
        public void bookmarksDataChangedLocally();
    }

} //public class BookmarkDetailsActivity extends IxvaVikActivity implements OnClickListener {
