/*
 * A quiz page that shows one question, either multiple choice or fill in the blank, from the
 * object given to newInstance. It writes the question and its justification as HTML into WebViews,
 * builds lettered answer rows or an answer field, and runs the bookmark star, help and finish
 * buttons. When the user answers, questionAnswered stores the result in the model's current quiz
 * and calls back the matching listener. Fill-in answers are graded by checkFillAnswer: it strips
 * currency and percent marks, can check symbols and separator positions, and turns both strings
 * into doubles that must agree within the question's tolerance. setQuestion must run before
 * onActivityCreated, because setupQuestion and the ID fields read mQuestion.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.couchbase.lite.CouchbaseLiteException;
import com.ixvavik.mobile.android.mobileportal.QuizUtils;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.HelpdeskTicketSubmitQueryActivity;
import com.ixvavik.mobile.android.mobileportal.activities.ZoomedImageActivity;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.views.ImageViewWithBitmapCache;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentQuestionMulFill extends FragmentQuestion implements View.OnClickListener {
    /**
     * Receives a pager position; nothing in this class calls it.
     */
    public interface PagerIndexListener {
        public void onQuestionAnswered(int position);
    }
    public interface ImageLoader {
        public void imageLoaded(Bitmap bmp);
    }

    /**
     * Called with the chosen row index after a multiple-choice answer has been stored in the
     * current quiz.
     */
    public interface QuestionAnsweredListener {
        public void onQuestionAnswered(int answerIndex);
    }

    /**
     * Called with the trimmed text the user saved, after the fill-in answer has been graded and
     * stored.
     */
    public interface QuestionAnsweredFillInListener {
        public void onQuestionFillAnswered(String userinput);
    }

    private static final String PARAM_QUESTION_ID = "PARAM_QUESTION_ID";

    /**
     * Kept from onCreateView so that setupQuestion can inflate answer rows later, after the view
     * is built.
     */
    private LayoutInflater mInflater;
    /**
     * Shown as the question number in the quiz title, as in question 3 of 10; it is used as given,
     * with no offset added.
     */
    private int mPagerIndex;

    private View mHelpButton;
    private View mFinishButton;
    private WebView mQuestionTitleWebView;
    private ImageView mBookmarkImage;
    private LinearLayout mAnswerDetailsHolder, mAnswerHolder;
    private RelativeLayout mButtonHolder;
    private RelativeLayout mTimerLayout;
    private ImageViewWithBitmapCache mQuestionImageView, mJustificationImageView;
    private View mQuestionImageViewHolder, mJustificationImageViewHolder;
    private TextView mJustificationImageError, mQuestionImageError;
    private TextView mQuizTitle, mQuizDescription;
    private TextView mAnswerDetails;
    private WebView mAnswerJustification;
    private TextView mQuestionIDTextView;

    private EditText answerEditText;
    /**
     * These bookmark fields are written only by onQuestionChanged; toggleBookmark and the star set
     * in onActivityCreated work from findBookmark instead.
     */
    private boolean existingBookmarkFlag, bookmarkFlag, updateBookmarksFlag, bookmarkAlreadyExists, existingBookmarkedItemStatus;
    private List<BookmarkedItem> BMItems;
    private BookmarkedItem currBookmarkedItem;
    private int currBookmarkedItemIndex;
    // 0 = not answered, 1 = answered correctly, 2 = answered incorrectly
    private int mState;
    /**
     * Set when the instance state is saved and cleared again when the state is restored or the
     * question changes.
     */
    private boolean mOrientationChanged;

    /**
     * Filled in by setupQuestion for either question type and shown in the answer details holder.
     */
    String mCorrectAnswerText;
    private String mBullet;
    /**
     * Time the question was set up; it is passed to setQuestionAnswered as the start of the
     * attempt.
     */
    private String mStartTime;
    private QuestionAnsweredListener mQuestionAnsweredListener;
    private QuestionAnsweredFillInListener mQuestionAnsweredFillInListener;

    private FragmentQuiz mParentFragment;

    /**
     * Holds either a PortalItemMultipleChoiceQuestion or a PortalItemFillBlanksQuestion; each
     * typed path tests with instanceof, so an object of any other type shows no content.
     */
    private Object mQuestion;

    /**
     * String forms of the question's id and ERP id, filled in onActivityCreated; questionERPId
     * goes to the helpdesk screen and the ID label.
     */
    private String questionId;
    private String questionERPId;
    private boolean mIsShowId;

    /**
     * Configures the fragment only through setters, not a Bundle. setQuestion reads the answered
     * status from the model's current quiz, so a current quiz must exist before this is called.
     */
    public static FragmentQuestionMulFill newInstance(Object question, int pagerindex, QuestionAnsweredListener questionAnsweredListener,QuestionAnsweredFillInListener questionAnsweredFillInListener ) {
        FragmentQuestionMulFill fragment = new FragmentQuestionMulFill();
        fragment.setQuestion(question);
        fragment.setPagerIndex(pagerindex);
        fragment.setQuestionAnsweredListener(questionAnsweredListener);
        fragment.setQuestionAnsweredFillInListener(questionAnsweredFillInListener);
        return fragment;
    }

    public void setPagerIndex(int index) {
        mPagerIndex = index;
    }

    private void setQuestionAnsweredListener(QuestionAnsweredListener questionAnsweredListener) {
        mQuestionAnsweredListener = questionAnsweredListener;
    }
    private void setQuestionAnsweredFillInListener(QuestionAnsweredFillInListener questionAnsweredListener) {
        mQuestionAnsweredFillInListener = questionAnsweredListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds entries to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBullet=getResources().getString(R.string.bullet);

        // Inflated with no parent; the view references looked up below are cached so later setup
        // and answer handling can reach them without new lookups.
        mRootView = inflater.inflate(R.layout.fragment_question_multiple_choice, null);
        mInflater = inflater;

        mQuestionTitleWebView = (WebView) mRootView.findViewById(R.id.question_title);
        mAnswerDetailsHolder = (LinearLayout) mRootView.findViewById(R.id.answer_explanation_holder);
        mAnswerDetails = (TextView) mRootView.findViewById(R.id.answer_explanation_text);
        mAnswerJustification = (WebView) mRootView.findViewById(R.id.answer_justification_text);
        mAnswerHolder = (LinearLayout) mRootView.findViewById(R.id.answer_holder);
        mQuestionImageView = (ImageViewWithBitmapCache) mRootView.findViewById(R.id.question_image);
        mQuestionImageViewHolder = mRootView.findViewById(R.id.question_image_holder);
        mJustificationImageView = (ImageViewWithBitmapCache) mRootView.findViewById(R.id.justification_image);
        mJustificationImageViewHolder = mRootView.findViewById(R.id.justification_image_holder);
        mQuestionImageError = (TextView) mRootView.findViewById(R.id.question_image_error);
        mJustificationImageError = (TextView) mRootView.findViewById(R.id.justification_image_error);
        mQuizTitle = (TextView) mRootView.findViewById(R.id.quiz_title);
        mTimerLayout = (RelativeLayout)mRootView.findViewById(R.id.timer_layout);
        mQuestionIDTextView =(TextView) mRootView.findViewById(R.id.question_id);
        mButtonHolder = (RelativeLayout) mRootView.findViewById(R.id.question_button_holder);
        mHelpButton = mRootView.findViewById(R.id.id_help_button);
        mFinishButton = mRootView.findViewById(R.id.id_finish_button);
        mBookmarkImage = (ImageView) mRootView.findViewById(R.id.bookmark_image_id);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A tapped image's cached bitmap is handed to ZoomedImageActivity through the shared
        // model, not through the intent.
        View.OnClickListener imageListener = new View.OnClickListener() {
            public void onClick(View view) {
                Bitmap bmp = ((ImageViewWithBitmapCache) view).getCachedBitmap();
                IxvaVikApplication.getModel().setBitmapForZooming(bmp);
                Intent intent = new Intent(getActivity(), ZoomedImageActivity.class);
                getActivity().startActivity(intent);
            }
        };

        mQuestionImageView.setOnClickListener(imageListener);
        mJustificationImageView.setOnClickListener(imageListener);

        // Per-question buttons: the star flags (bookmarks) this question, help opens a helpdesk
        // query about it, finish ends the quiz
        BookmarkedItem bookmark = findBookmark();
        mBookmarkImage.setImageResource(bookmark != null && bookmark.getActive() ? R.drawable.bookmark_star_bright_large : R.drawable.bookmark_star_grey_large);
        mBookmarkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // questionERPId is read when the button is tapped, so filling it further down this
                // method is early enough.
                startActivity(new Intent(getActivity(), HelpdeskTicketSubmitQueryActivity.class).putExtra("QuestionID", questionERPId));
            }
        });
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentQuiz) getParentFragment()).quizFinished();
            }
        });
        // Visibility comes from the quiz's finished flag and the QuizUtils permissions, and is
        // refreshed again in onQuestionChanged.
        updateButtons();


        // Builds the question content; inside it, mState still holds the value from setQuestion,
        // because the status is read again only on the next line.
        setupQuestion();

        mState = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(mQuestionID);


        // On a restore the title and button row are made visible, and the orientation flag is
        // reset.
        if (savedInstanceState != null) {
            mOrientationChanged = false;

            mQuizTitle.setVisibility(View.VISIBLE);
            mButtonHolder.setVisibility(View.VISIBLE);

        }

        // Only the two known question types give ids; for any other object both strings stay null.
        if (mQuestion instanceof PortalItemMultipleChoiceQuestion)
        {
            questionId = String.valueOf(((PortalItemMultipleChoiceQuestion)mQuestion).getId());

            questionERPId = String.valueOf(((PortalItemMultipleChoiceQuestion)mQuestion).getErpID());
        } else      if (mQuestion instanceof PortalItemFillBlanksQuestion)
        {
            questionId = String.valueOf(((PortalItemFillBlanksQuestion)mQuestion).getId());

            questionERPId = String.valueOf(((PortalItemFillBlanksQuestion)mQuestion).getErpID());
        }

        // The total shown next to mPagerIndex is the current quiz's question count, as in question
        // 3 of 10.
        mQuizTitle.setText(getString(R.string.quiz_question_no, mPagerIndex, getCurrentQuiz().getQuestionCount()));

        mQuestionIDTextView.setText(getString(R.string.quiz_erpid, questionERPId));


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Marks that the state was saved; onActivityCreated and onQuestionChanged clear the flag
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mOrientationChanged = true;
    }

    private Quiz getCurrentQuiz() {
        return IxvaVikApplication.getModel().getCurrentQuiz();
    }
    /**
     * The finish button hides once the quiz is finished; help and the bookmark star show only when
     * QuizUtils allows queries and flagging.
     */
    protected void updateButtons()
    {
        mFinishButton.setVisibility(getCurrentQuiz().isFinished() ? View.GONE : View.VISIBLE);
        mHelpButton.setVisibility(QuizUtils.isAllow_query() ? View.VISIBLE : View.GONE);
        mBookmarkImage.setVisibility((QuizUtils.isAllow_flagging()) ? View.VISIBLE : View.GONE);

    }

    /**
     * @return the model's bookmark of this page's question, or null
     */
    private BookmarkedItem findBookmark() {
        // Linear scan that returns the first bookmark whose item id equals mQuestionID; getItem_id
        // must not be null for any item in the list.
        for (BookmarkedItem item : IxvaVikApplication.getModel().getBookmarkedItems()) {
            if (item.getItem_id().equals(mQuestionID)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Flags or unflags this page's question, as BookmarkDetailsActivity does: a first flag
     * creates an active bookmark in the user database, later taps switch it on and off.
     */
    private void toggleBookmark() {
        // A new bookmark is created in the selected sitting's user database and added to the
        // model's list, so later findBookmark calls see it; an existing one is flipped and updated
        // in place.
        BookmarkedItem item = findBookmark();
        try {
            if (item == null) {
                item = new BookmarkedItem();
                item.setType(BookmarkedItem.DOC_TYPE);
                item.setItem_id(mQuestionID);
                item.setActive(true);
                item.setDate(Utils.getNowAsString());
                item.create(IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name()));
                IxvaVikApplication.getModel().getBookmarkedItems().add(item);
            } else {
                item.setActive(!item.getActive());
                item.setDate(Utils.getNowAsString());
                item.update();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // The star is set from the item's in-memory active flag after the try block, whether or
        // not the database call succeeded.
        mBookmarkImage.setImageResource(item.getActive() ? R.drawable.bookmark_star_bright_large : R.drawable.bookmark_star_grey_large);
    }

    /**
     * Stores the question and takes mQuestionID from whichever of the two types it is; for another
     * type mQuestionID keeps its earlier value. It then reads this question's answered status from
     * the current quiz and stamps mStartTime.
     */
    @Override
    public void setQuestion(Object question) {
        mQuestion = question;

        if (mQuestionID != null && getCurrentQuiz().isFinished()) {
        }

        if (question instanceof PortalItemFillBlanksQuestion) {
            mQuestionID = ((PortalItemFillBlanksQuestion)mQuestion).getId();

        } else
            if (question instanceof PortalItemMultipleChoiceQuestion) {
                mQuestionID = ((PortalItemMultipleChoiceQuestion)mQuestion).getId();

            }



        mState = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(mQuestionID);

        IxvaVikApplication.getModel().getCurrentQuiz().isFinished();
        mStartTime = Utils.getNowAsString();
    }
    /**
     * Refreshes the buttons, sends an analytics screen event with the quiz title, then sets the
     * star from the model's bookmarks against the quiz's current question id.
     */
    public void onQuestionChanged() {
        updateButtons();


        Utils.trackWithPortalName(getActivity(), getCurrentQuiz().getTitle(),getString(R.string.ga_screen_name_tests), null);


        questionId = String.valueOf(getCurrentQuiz().getCurrentQuestionID());
        List<BookmarkedItem> bookmarkedItems = IxvaVikApplication.getModel().getBookmarkedItems();
        if(bookmarkedItems != null) {

            // Each bookmark visited rewrites the star and the bookmark fields; the scan stops
            // early only at a matching active bookmark, so the visible star follows the last item
            // handled.
            for (int i = 0; i < bookmarkedItems.size(); i++) {

                currBookmarkedItem = bookmarkedItems.get(i);
                currBookmarkedItemIndex = i;

                if ((currBookmarkedItem.getItem_id()).equals(questionId) ) {

                    existingBookmarkFlag = true;
                    if(currBookmarkedItem.getActive()) {
                        mBookmarkImage.setImageResource(R.drawable.bookmark_star_bright_large);
                        bookmarkFlag = true;

                        break;

                    } else {
                        bookmarkFlag = false;
                        mBookmarkImage.setImageResource(R.drawable.bookmark_star_grey_large);



                    }

                } else {
                    existingBookmarkFlag = false;
                    bookmarkFlag = false;

                    mBookmarkImage.setImageResource(R.drawable.bookmark_star_grey_large);
                    currBookmarkedItem = null;
                    currBookmarkedItemIndex = 0;
                }
            }
        }

        if (mOrientationChanged) {
            mOrientationChanged = false;
        }
    }
    /**
     * Does nothing until onCreateView has run, since the WebView is null before that. Old answer
     * rows are removed first, so calling it again rebuilds the content rather than adding to it.
     */
    private void setupQuestion(){
        if ( mQuestionTitleWebView != null){
            mAnswerHolder.removeAllViews();
            if (mQuestion instanceof PortalItemMultipleChoiceQuestion) {
                PortalItemMultipleChoiceQuestion question=(PortalItemMultipleChoiceQuestion)mQuestion;
                // A null answer list counts as zero answers, so no rows are built.
                int numberAnswers = question.getAnswers() == null ? 0 : question.getAnswers().size();

                for (int i = 0; i < numberAnswers; i++) {
                    String responseText = HtmlCompat.fromHtml(question.getAnswers().get(i), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                    // Row letters are derived from the index, 'A' plus i: index 0 gives A and
                    // index 2 gives C.
                    String bullet = Character.toString ((char) (i + 65));
                    // Blank answers get no row, but their letter is still used up, so answers at
                    // indices 0 and 2 with a blank at 1 show as A and C.
                    if (responseText != null && responseText.length() > 0) {

                        View answerItem = mInflater.inflate(R.layout.layout_multiple_choice_answer_item, null);



                        TextView questionNumber = (TextView)answerItem.findViewById(R.id.question_number);
                        questionNumber.setText(bullet);

                        TextView textView = (TextView)answerItem.findViewById(R.id.text);
                        textView.setText( responseText);

                        // The plain tag holds the index that questionAnswered reads back as the
                        // chosen answer.
                        answerItem.setTag(i);
                        answerItem.setTag(R.id.answer_key_id, i);
                        answerItem.setOnClickListener(this);
                        questionNumber.setBackgroundResource(getBackgroundResourceForAnswerIndex(i));

                        mAnswerHolder.addView(answerItem);
                    }

                }

                // The correct index is turned into a letter the same way as the rows, so index 1
                // reads as B.
                mCorrectAnswerText = getString(R.string.correct_answer_text) + " " + (char) (question.getCorrect_answer_index() + 65);
                mAnswerDetails.setText(mCorrectAnswerText);

                String justificationText = htmlText(question.getJustification());
                mAnswerJustification.loadDataWithBaseURL("file:///android_asset/", justificationText, "text/html", null, null);
                // Explanation details stay hidden while the question is unanswered and the quiz is
                // still running; after that they show only if QuizUtils allows the right answer to
                // be shown.
                boolean answered = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question.getId()) != Quiz.ANSWER_NOT_ANSWERED;
                if (!answered && !getCurrentQuiz().isFinished()) {
                    mAnswerDetailsHolder.setVisibility(View.GONE);
                } else {
                    mAnswerDetailsHolder.setVisibility(QuizUtils.isShow_right_answer() ? View.VISIBLE : View.GONE);
                }

                String justificationImageAttachmentName = question.getJustification_image();
                if (justificationImageAttachmentName != null) {
                    Utils.loadAttachment(mJustificationImageView, getActivity(), question, justificationImageAttachmentName, mJustificationImageError);
                    mJustificationImageViewHolder.setVisibility(View.VISIBLE);
                } else {
                    mJustificationImageViewHolder.setVisibility(View.GONE);
                }

                String questionImageAttachmentName = question.getQuestion_image();
                if (questionImageAttachmentName != null) {
                    Utils.loadAttachment(mQuestionImageView, getActivity(), question, questionImageAttachmentName, mQuestionImageError);
                    mQuestionImageViewHolder.setVisibility(View.VISIBLE);
                } else {
                    mQuestionImageViewHolder.setVisibility(View.GONE);
                }
                // Any options are added after the title as an HTML ordered list with Roman
                // numerals, type I, so they read I, II, III.
                StringBuffer questionText=new StringBuffer(question.getTitle());

                if(question.getOptions() != null)
                {
                    int numberOfOptions = question.getOptions().size();
                    questionText.append("<ol type='I'>");
                    for (int i = 0; i < numberOfOptions; i++) {
                        questionText.append("<li>");
                        questionText.append(question.getOptions().get(i));
                        questionText.append("</li>");
                    }
                    questionText.append ("</ol>");
                }


                // The asset base URL lets the question.css link and the relative font path in
                // htmlText resolve inside the WebView.
                mQuestionTitleWebView.loadDataWithBaseURL("file:///android_asset/", htmlText(questionText.toString()), "text/html", null, null);
            }else if (mQuestion instanceof PortalItemFillBlanksQuestion) {
                // The fill-in layout shows the title, one answer row with an edit field and a save
                // button, and the same explanation and image handling as the multiple-choice path.
                PortalItemFillBlanksQuestion question=(PortalItemFillBlanksQuestion)mQuestion;
                Log.i("TAG", "Hello fill in the blank question");

                mQuestionTitleWebView.loadDataWithBaseURL("file:///android_asset/", htmlText(question.getTitle()), "text/html", null, null);

                mAnswerHolder.removeAllViews();
                View answerItem = mInflater.inflate(R.layout.layout_fill_blank_answer_item, null);

                Button saveBtn=(Button)answerItem.findViewById(R.id.save_button);
                answerEditText = (EditText) answerItem.findViewById(R.id.fill_in_the_blank);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utils.hideKeyboard(getActivity(), view);

                        // The trimmed text goes into the button's tag because questionAnswered
                        // reads the answer from the tag of the view it is given.
                        view.setTag(answerEditText.getText().toString().trim());
                        // In a practice quiz the field is locked as soon as an answer is saved.
                        if(getCurrentQuiz().getType().equals("practice")) {
                            answerEditText.setFocusable(false);
                            answerEditText.setFocusableInTouchMode(false);
                            answerEditText.setClickable(false);
                        }
                        // Grades again on every save when changes are allowed; otherwise it grades
                        // only while the state is still not answered.
                        if (QuizUtils.isAllow_user_modify_answer()) {
                            questionAnswered(view);
                        }
                        else
                        {
                            if (mState == Quiz.ANSWER_NOT_ANSWERED){
                                questionAnswered(view);
                            }
                        }


                    }
                });

                // The stored answer is shown only in the cases getBackFillInTheBlankAns allows; in
                // every other case the field starts empty.
                String backFillInTheBlankAns=getBackFillInTheBlankAns();

                answerEditText.setText(backFillInTheBlankAns);
                // Green or red marks the stored result only when right answers may be shown;
                // mState here is the value from setQuestion.
                if (!QuizUtils.isShow_right_answer()) {
                    answerEditText.setTextColor(Color.BLACK);
                } else if (mState == Quiz.ANSWER_CORRECT) {
                    answerEditText.setTextColor(ContextCompat.getColor(getContext(),R.color.green));

                } else if (mState == Quiz.ANSWER_INCORRECT) {
                    answerEditText.setTextColor(ContextCompat.getColor(getContext(),R.color.red));

                }

                mCorrectAnswerText = getString(R.string.correct_answer_text) +" "+question.getmCorrectAnswer();

                mAnswerDetails.setText(mCorrectAnswerText);

                String justificationText = htmlText(question.getJustification());
                mAnswerJustification.loadDataWithBaseURL("file:///android_asset/", justificationText, "text/html", null, null);
                // An unanswered question in a running quiz leaves the field editable. Once
                // answered or finished, practice quizzes lock it, and timed quizzes lock it only
                // after the quiz is finished.
                boolean answered = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question.getId()) != Quiz.ANSWER_NOT_ANSWERED;
                if (!answered && !getCurrentQuiz().isFinished())
                {
                    mAnswerDetailsHolder.setVisibility(View.GONE);
                    answerEditText.setFocusable(true);
                    answerEditText.setFocusableInTouchMode(true);
                    answerEditText.setClickable(true);
                }
                else
                {
                    if(getCurrentQuiz().getType().equals("practice")) {
                        answerEditText.setFocusable(false);
                        answerEditText.setFocusableInTouchMode(false);
                        answerEditText.setClickable(false);
                    }
                    if(getCurrentQuiz().isFinished()&&getCurrentQuiz().getType().equals("timed"))
                    {
                        answerEditText.setFocusable(false);
                        answerEditText.setFocusableInTouchMode(false);
                        answerEditText.setClickable(false);
                    }

                    mAnswerDetailsHolder.setVisibility(QuizUtils.isShow_right_answer() ? View.VISIBLE:View.GONE);
                }
                String justificationImageAttachmentName = question.getJustification_image();
                if (justificationImageAttachmentName != null) {
                    Utils.loadAttachment(mJustificationImageView, getActivity(), question, justificationImageAttachmentName, mJustificationImageError);
                    mJustificationImageViewHolder.setVisibility(View.VISIBLE);
                } else {
                    mJustificationImageViewHolder.setVisibility(View.GONE);
                }

                String questionImageAttachmentName = question.getQuestion_image();
                if (questionImageAttachmentName != null) {
                    Utils.loadAttachment(mQuestionImageView, getActivity(), question, questionImageAttachmentName, mQuestionImageError);
                    mQuestionImageViewHolder.setVisibility(View.VISIBLE);
                } else {
                    mQuestionImageViewHolder.setVisibility(View.GONE);
                }
                mAnswerHolder.addView(answerItem);

            }

        }
    }
    /**
     * Wraps a fragment of HTML in a full page with a viewport, the question.css asset and inline
     * rules that force black, unselectable body text. The text is inserted as it is, without
     * escaping, because it is HTML.
     */
    private String htmlText (String text) {
        return "<!DOCTYPE html>\n" + "<html>\n<head>" +
                "\n<meta name='viewport' content='width=device-width, " +
                "initial-scale=1.0'>\n<meta charset='UTF-8'>\n" +
                "<link rel='stylesheet' type='text/css' href=\'file:///android_asset/question.css\'>\n" +
                "<style>\n" +
                "@font-face {\n" +
                "         font-family: sans;\n" +
                "         src: url(\"file:fonts/sans_serif.ttf\")\n" +
                "     }" +
                "body {\n\n" +
                "         font-size: 19px;\n" +
                "         color: #000 !important;\n" +
                "         font-family: helvetica !important;\n" +
                "         font-weight: normal !important;\n" +
                "         opacity: 1 !important ; \n" +
                "         user-select: none; \n" +
                "     }" +
                "</style></head>\n" +

                "<body>" + text + "</body>\n" + "</html>";
    }

    /**
     * Multiple-choice only, as it casts mQuestion. Before an answer, or for any row that was not
     * chosen, the circle stays clear. After an answer, the chosen row is green or red when right
     * answers are shown, or grey when they are hidden. Example: correct index 1 and chosen 2 gives
     * row 2 red, and row 1 stays clear.
     */
    private int getBackgroundResourceForAnswerIndex(int answerIndex) {
        PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion)mQuestion;

        boolean answered = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question.getId()) != Quiz.ANSWER_NOT_ANSWERED;
        int correctAnswerIndex = question.getCorrect_answer_index();

        // The chosen index comes from the stored quiz data, not from the click, so the questions
        // map must have an entry for this question.
        int answerIdx = IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(question.getId()).getMultiple_choice_answer_index();
        if (answered) {
            if (QuizUtils.isShow_right_answer()) {
                if (answerIndex == answerIdx) {
                    return correctAnswerIndex == answerIdx ? R.drawable.circle_green : R.drawable.circle_red;
                }
            } else if (answerIndex == answerIdx) {
                return R.drawable.circle_grey;
            }
        }
        return R.drawable.circle_clear;
    }
    /**
     * Returns the stored fill-in text only when the question has been answered and either right
     * answers are shown or the quiz is timed; otherwise it returns an empty string. The questions
     * map must have an entry for this question.
     */
    private String getBackFillInTheBlankAns (){
        PortalItemFillBlanksQuestion question = (PortalItemFillBlanksQuestion)mQuestion;
        String enteredAns="";
        boolean answered = IxvaVikApplication.getModel().getCurrentQuiz().getAnsweredStatusForQuestion(question.getId()) != Quiz.ANSWER_NOT_ANSWERED;
        question.getmCorrectAnswer();

        String userEnteredAns= IxvaVikApplication.getModel().getCurrentQuiz().getPortalItemQuizData().getQuestionsMap().get(question.getId()).getAnswer_fill();



        if ((answered)&&(QuizUtils.isShow_right_answer()||getCurrentQuiz().getType().equals("timed"))) {
            enteredAns=userEnteredAns;
            return enteredAns;
        }
        else
        {
            return enteredAns;

        }
    }

    /**
     * Handles taps on multiple-choice answer rows. Taps are ignored once the quiz is finished, and
     * after a first answer they count only if QuizUtils allows answers to be changed.
     */
    @Override
    public void onClick(View view) {

        if(IxvaVikApplication.getModel().getCurrentQuiz().isFinished()){
            return;
        }
        else{
            if (QuizUtils.isAllow_user_modify_answer()) {
                questionAnswered(view);
            }
            else
            {
                if (mState == Quiz.ANSWER_NOT_ANSWERED){
                    questionAnswered(view);
                }
            }
        }




    }
    private void questionAnswered(View view) {

        if (mQuestion instanceof PortalItemMultipleChoiceQuestion) {

            PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion) mQuestion;

            // The plain tag set in setupQuestion is an Integer, unboxed here to the row index.
            int value = (int) view.getTag();


            // All circles are cleared first, so only the row picked now is marked afterwards.
            clearQuestionBackgrounds();
            String questionId = question.getId();
            Boolean answerCorrect = value == question.getCorrect_answer_index();
            // The answer is stored before the circle is drawn, because
            // getBackgroundResourceForAnswerIndex reads the chosen index back from the quiz data.
            getCurrentQuiz().setQuestionAnswered(answerCorrect, value, mStartTime, questionId);
            mQuestionAnsweredListener.onQuestionAnswered(value);
            // Updating mState here makes the allow-modify rule in onClick and the save button
            // apply to later taps.
            mState = answerCorrect ? Quiz.ANSWER_CORRECT : Quiz.ANSWER_INCORRECT;
            if (QuizUtils.isShow_right_answer()) {
                mAnswerHolder.setVisibility(View.VISIBLE);
                mAnswerDetailsHolder.setVisibility(View.VISIBLE);
            }
            TextView tv = (TextView) (view.findViewById(R.id.question_number));
            tv.setBackgroundResource(getBackgroundResourceForAnswerIndex(value));
        } else if (mQuestion instanceof PortalItemFillBlanksQuestion)
        {
            PortalItemFillBlanksQuestion question = (PortalItemFillBlanksQuestion) mQuestion;
            // The tag is the trimmed text set by the save button's listener.
            String value = (String) view.getTag();
            String questionId = question.getId();

            String corrrectAnswerFill = question.getmCorrectAnswer();
            String correctAnsSeparator=question.getmAnswerFractionSeparator();
            boolean checkSymbol = question.getmCheckSymbols();
            boolean checkSeperator = question.getmCheckSeparators();
            double toleranceRatio = question.getAnswerTolerance();


            Log.i("TAG","Question = " +question.getErpID() + " Question correct answer =" + question.getmCorrectAnswer()
                        + " Check Sep =" + question.getmCheckSeparators()
                        + " Check Sym =" + question.getmCheckSymbols()
                        + " Answer Fraction sep = " +question.getmAnswerFractionSeparator()
                        + " Answer tol =" +question.getAnswerTolerance()
                        + " User Answer =" +value);
            // Grading uses the question's own settings: whether symbols and separators are
            // checked, its decimal separator and its tolerance.
            boolean answerCorrect=checkFillAnswer(checkSymbol,checkSeperator,corrrectAnswerFill,value,correctAnsSeparator,toleranceRatio);

            getCurrentQuiz().setQuestionAnswered(answerCorrect, value, mStartTime, questionId);
            mQuestionAnsweredFillInListener.onQuestionFillAnswered(value);
            mState = answerCorrect ? Quiz.ANSWER_CORRECT : Quiz.ANSWER_INCORRECT;
            if (QuizUtils.isShow_right_answer()) {
                if (mState == Quiz.ANSWER_CORRECT) {
                    answerEditText.setTextColor(ContextCompat.getColor(getContext(),R.color.green));

                } else if (mState == Quiz.ANSWER_INCORRECT) {
                    answerEditText.setTextColor(ContextCompat.getColor(getContext(),R.color.red));
                }
                mAnswerHolder.setVisibility(View.VISIBLE);
                mAnswerDetailsHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every child of the answer holder must contain a question_number view; this holds in
     * multiple-choice mode, where only answer rows are added.
     */
    private void clearQuestionBackgrounds() {
        int answerCount = mAnswerHolder.getChildCount();
        for (int i = 0; i < answerCount; i++) {
            View answerView = mAnswerHolder.getChildAt(i);
            TextView textView = (TextView)answerView.findViewById(R.id.question_number);
            textView.setBackgroundResource(R.drawable.circle_clear);
        }
    }
    /**
     * Returns white for every index; the index is not read.
     */
    private int getBackgroundColourForAnswerIndex(int answerIndex) {

        return Color.WHITE;

    }


    /**
     * Turns an answer string into a double. With isCorrect true it normalises correctAns, and with
     * false it normalises userAns; the other string is used only as a reference. Single-mark forms
     * are handled first, then mixed marks, and the result is parsed with US rules, where the dot
     * is the decimal point and commas group digits.
     */
    private double getConvertedNumber(String userAns, String seperator, boolean checkSeperator, String correctAns, boolean isCorrect) {
        // An empty separator setting is treated as a dot.
        seperator= seperator.equals("") ? "." : seperator;
        String previousNumberVal=isCorrect?correctAns:userAns;
        if(isCorrect)
        {
            // For the correct answer, a lone kind of mark that is not the decimal separator is
            // removed as grouping. With a dot separator, 1,000 becomes 1000 and 1'000 becomes
            // 1000.
            if(seperator.equals(".")) {
                if(previousNumberVal.contains("'")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains(".")) {
                    previousNumberVal = previousNumberVal.replace("'","");
                }
                else if(previousNumberVal.contains(",")&&!previousNumberVal.contains("'")&&!previousNumberVal.contains(".")) {
                    previousNumberVal = previousNumberVal.replace(",","");

                }
            }
            else if(seperator.equals("'"))
            {
                // With an apostrophe as the decimal separator, lone dots or commas are dropped as
                // grouping, and lone apostrophes become the decimal point, so 3'5 becomes 3.5.
                if(previousNumberVal.contains(".")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains("'")) {
                    previousNumberVal = previousNumberVal.replace(".","");


                }
                else if(previousNumberVal.contains(",")&&!previousNumberVal.contains("'")&&!previousNumberVal.contains(".")) {
                    previousNumberVal = previousNumberVal.replace(",","");

                }else if(previousNumberVal.contains("'")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains("."))
                {
                    previousNumberVal =previousNumberVal.replace("'",".");

                }
            }
            else if(seperator.equals(","))
            {
                // With a comma as the decimal separator, lone dots or apostrophes are dropped, and
                // lone commas become the decimal point, so 2,5 becomes 2.5.
                if(previousNumberVal.contains(".")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains("'")) {
                    previousNumberVal = previousNumberVal.replace(".","");


                }
                else if(previousNumberVal.contains(",")&&!previousNumberVal.contains("'")&&!previousNumberVal.contains(".")) {
                    previousNumberVal = previousNumberVal.replace(",",".");

                }else if(previousNumberVal.contains("'")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains(".")){

                    previousNumberVal = previousNumberVal.replace("'","");

                }
            }
        }
        else
        {
            // For the user's answer, a lone apostrophe kind is judged against the correct answer.
            // If that answer yields exactly one separator and lacks the decimal separator, an
            // apostrophe at the same index as that separator is grouping and removed; otherwise it
            // becomes a decimal point. Example: 1'000 with its mark at index 1, matching the
            // correct answer's, becomes 1000.
            if(previousNumberVal.contains("'")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains("."))
            {
                ArrayList<String> propSeparators = getAllSeparators(correctAns,"");
                ArrayList<String> correctSeparators= getAllSeparators(correctAns,"");
                String correctSeperator="";
                if(correctSeparators.size()>0)
                {
                    correctSeperator = correctSeparators.get(0);
                }


                // If the correct answer contains the decimal separator, the user's apostrophe is
                // taken as the decimal point.
                if (propSeparators.size() == 1) {

                    if (!correctAns.contains(seperator)) {
                        int indixOfSep = correctAns.indexOf(correctSeperator);
                        int indixOfOtherInvSpecial = previousNumberVal.indexOf("'");
                        if (indixOfSep == indixOfOtherInvSpecial) {
                            previousNumberVal = previousNumberVal.replace("'", "");

                        } else if (indixOfOtherInvSpecial > indixOfSep) {
                            previousNumberVal = previousNumberVal.replace("'", ".");
                        } else {
                            previousNumberVal = previousNumberVal.replace("'", ".");
                        }
                    } else {
                        previousNumberVal = previousNumberVal.replace("'", ".");
                    }
                }else if(getAllSeparators(previousNumberVal,"").size()<=1)
                {
                    // When the correct answer has more or fewer than one separator, the apostrophe
                    // becomes a decimal point only if the input yields at most one separator.
                    previousNumberVal = previousNumberVal.replace("'", ".");
                }

            }else if(previousNumberVal.contains(",")&&!previousNumberVal.contains("'")&&!previousNumberVal.contains(".")) {
                // Lone commas in the input follow the same rule as apostrophes: kept out as
                // grouping when at the same index as the correct answer's single separator,
                // otherwise turned into a decimal point.
                ArrayList<String> propSeparators = getAllSeparators(correctAns,"");
                ArrayList<String> correctSeparators= getAllSeparators(correctAns,"");
                String correctSeperator="";
                if(correctSeparators.size()>0)
                {
                    correctSeperator = correctSeparators.get(0);
                }
                if (propSeparators.size() == 1) {

                    if (!correctAns.contains(seperator)) {
                        int indixOfSep = correctAns.indexOf(correctSeperator);
                        int indixOfOtherInvSpecial = previousNumberVal.indexOf(",");
                        if (indixOfSep == indixOfOtherInvSpecial) {
                            previousNumberVal = previousNumberVal.replace(",", "");

                        } else if (indixOfOtherInvSpecial > indixOfSep) {
                            previousNumberVal = previousNumberVal.replace(",", ".");
                        } else {
                            previousNumberVal = previousNumberVal.replace(",", ".");
                        }

                    } else {
                        previousNumberVal = previousNumberVal.replace(",", ".");
                    }
                }else if(getAllSeparators(previousNumberVal,"").size()<=1)
                {
                    previousNumberVal = previousNumberVal.replace(",", ".");
                }
            }else if(previousNumberVal.contains(".")&&!previousNumberVal.contains(",")&&!previousNumberVal.contains("'")) {
                // Lone dots in the input are removed only when they sit at the same index as the
                // correct answer's single separator; in every other case the dots stay as they
                // are.
                ArrayList<String> propSeparators = getAllSeparators(correctAns,"");
                ArrayList<String> correctSeparators= getAllSeparators(correctAns,"");
                String correctSeperator="";
                if(correctSeparators.size()>0)
                {
                    correctSeperator = correctSeparators.get(0);
                }
                if (propSeparators.size() == 1) {

                    if (!correctAns.contains(seperator)) {
                        int indixOfSep = correctAns.indexOf(correctSeperator);
                        int indixOfOtherInvSpecial = previousNumberVal.indexOf(".");
                        if (indixOfSep == indixOfOtherInvSpecial) {
                            previousNumberVal = previousNumberVal.replace(".", "");

                        } else if (indixOfOtherInvSpecial > indixOfSep) {
                            previousNumberVal = previousNumberVal.replace(".", ".");
                        } else {
                            previousNumberVal = previousNumberVal.replace(".", ".");
                        }

                    }
                }
            }


        }
        // The second phase handles strings that still hold two or three kinds of mark. The later
        // kind is taken as the decimal mark, unless the digits after it are zero.
        boolean isContainsApostrophe=previousNumberVal.contains("'");
        boolean isContainsComma = previousNumberVal.contains(",");
        boolean isContainsDot=previousNumberVal.contains(".");
        // Apostrophe and dot: the string is split at the later mark. Example: 1'234.50 splits at
        // the dot into 1'234 and 50, which is not zero, so the apostrophe is removed, giving
        // 1234.50. With 1'234.00 the fraction is zero, so only 1'234 is kept, giving 1234.
        if(isContainsApostrophe&&isContainsDot&&!isContainsComma)
        {
            int indexOfApos = previousNumberVal.indexOf("'");
            int indexOfDot = previousNumberVal.indexOf(".");
            String content="";
            if(indexOfApos>indexOfDot)
            {
                content="'";

            }else
            {
                content="\\.";
            }

            List<String> chk = Arrays.asList(String.valueOf(previousNumberVal)
                    .split(content));
            if(chk.size()>1)
            {
                double ind=Double.parseDouble(chk.get(1));
                if(ind==0)
                {
                    previousNumberVal=chk.get(0);
                    previousNumberVal=content.equals("\\.")?previousNumberVal.replace("'",""):previousNumberVal.replace(".","");

                }else
                {
                    // With the apostrophe later, as in 1.234'5, dots are removed and the
                    // apostrophe becomes the point, giving 1234.5.
                    if(indexOfApos>indexOfDot) {
                        previousNumberVal = previousNumberVal.replace(".","").replace("'",".");

                    }else
                    {
                        previousNumberVal = previousNumberVal.replace("'","");
                    }


                }
            }


        }else if(isContainsDot&&isContainsComma&&!isContainsApostrophe)
        {
            // Dot and comma: 1,234.5 splits at the dot, and the commas are removed, giving 1234.5.
            // 1.234,5 splits at the comma, the dots are removed and the comma becomes the point,
            // giving 1234.5. In 1,234.00 the fraction is zero, so the result is 1234.
            int indexOfComma = previousNumberVal.indexOf(",");
            int indexOfDot = previousNumberVal.indexOf(".");
            String content="";
            if(indexOfComma>indexOfDot)
            {
                content=",";

            }else
            {
                content="\\.";
            }

            List<String> chk = Arrays.asList(String.valueOf(previousNumberVal)
                    .split(content));
            if(chk.size()>1)
            {
                double ind=Double.parseDouble(chk.get(1));
                if(ind==0)
                {
                    previousNumberVal=chk.get(0);
                    previousNumberVal=content.equals("\\.")?previousNumberVal.replace(",",""):previousNumberVal.replace(".","");
                }else
                {
                    if(indexOfDot>indexOfComma) {
                        previousNumberVal = previousNumberVal.replace(",","");

                    }else
                    {
                        previousNumberVal=previousNumberVal.replace(".","").replace(",",".");

                    }


                }
            }
        }else if(isContainsApostrophe&&isContainsComma&&!isContainsDot)
        {
            // Apostrophe and comma follow the same rule, parsed with Integer.parseInt. Example:
            // 1'234,5 has the comma later, so the apostrophe is removed and the comma becomes the
            // point, giving 1234.5.
            int indexOfcomm = previousNumberVal.indexOf(",");
            int indexOfApos = previousNumberVal.indexOf("'");
            String content="";
            if(indexOfcomm>indexOfApos)
            {
                content=",";

            }else
            {
                content="'";
            }

            List<String> chk = Arrays.asList(String.valueOf(previousNumberVal)
                    .split(content));
            if(chk.size()>1)
            {
                int ind=Integer.parseInt(chk.get(1));
                if(ind==0)
                {
                    previousNumberVal=chk.get(0);
                    previousNumberVal=content.equals("'")?previousNumberVal.replace(",",""):previousNumberVal.replace("'","");
                }else
                {
                    if(indexOfApos>indexOfcomm) {
                        previousNumberVal = previousNumberVal.replace(",","").replace("'",".");

                    }else
                    {
                        previousNumberVal=previousNumberVal.replace("'","").replace(",",".");

                    }


                }
            }
        }else if(!isContainsDot&&!isContainsComma)
        {
            // A single remaining apostrophe with no dot or comma: a zero part after it is dropped,
            // as 12'0 gives 12; otherwise the mark is removed, as 12'5 gives 125.
            if(isContainsApostrophe && getIndixesOf(previousNumberVal, "'").size() == 1) {
                List<String> splitArray = Arrays.asList(String.valueOf(previousNumberVal).split("'"));
                if(splitArray.size()>1) {
                    if(Integer.parseInt(splitArray.get(1)) == 0){
                        previousNumberVal = splitArray.get(0);
                    } else {
                        previousNumberVal = previousNumberVal.replace("'", "");
                    }
                } else {
                    previousNumberVal = previousNumberVal.replace("'", "");
                }
            }
        }
        else
        {
            // The remaining case covers strings with all three marks, or with only dots or only
            // commas.
            int checkForMultipleDot = getIndixesOf(previousNumberVal, ".").size();
            int checkIfCommaExist = getIndixesOf(previousNumberVal, ",").size();
            if (checkForMultipleDot > 1) {
                if(previousNumberVal.contains(","))
                {
                    List<String> splitArray = Arrays.asList(String.valueOf(previousNumberVal).split("\\."));
                    if(splitArray.size()>1) {
                        if(Integer.parseInt(splitArray.get(1)) == 0){
                            previousNumberVal = splitArray.get(0);
                        } else {
                            previousNumberVal = previousNumberVal.replace(".", "");
                        }
                    } else {
                        previousNumberVal = previousNumberVal.replace(".", "");
                    }
                }

            }
            else if(checkIfCommaExist >= 1 && previousNumberVal.contains(".")) {
                // With all three marks the apostrophe groups digits, and so does a comma before the dot
                previousNumberVal = previousNumberVal.replace("'", "");
                // Example: 1'234,567.8 loses its apostrophe, becoming 1234,567.8. The part after
                // the comma contains a dot, so commas are removed, giving 1234567.8.
                List<String> checkForIncorrectDecima = Arrays.asList(String.valueOf(previousNumberVal).split(","));
                if(checkForIncorrectDecima.size() > 1 && !checkForIncorrectDecima.get(1).contains(".")) {
                    if(Integer.parseInt(checkForIncorrectDecima.get(1)) == 0) {
                        previousNumberVal = checkForIncorrectDecima.get(0);
                    }
                    else {
                        previousNumberVal = previousNumberVal.replace(",", "");
                    }
                }
                else {
                    previousNumberVal = previousNumberVal.replace(",", "");
                }

            }
        }



        // NumberFormat parses from the start of the string, stopping at the first character it
        // cannot use.
        double convertedNumber = toDecimalWithAutoLocale(previousNumberVal);
        // A result equal to zero, including negative zero, is returned as plain 0.
        return convertedNumber == 0 ? 0 : convertedNumber ;
    }
    /**
     * Compares with exact equality when the tolerance is zero. Otherwise it accepts inputs within
     * half the tolerance on either side of correctnum, with both bounds rounded to the correct
     * value's decimal places. A single fraction digit counts as two places.
     */
    private Boolean checkForTolerance(double correctnum,double inputNum,double toleranceRatio) {
        double checkratio = toleranceRatio/2;
        // Example: correct 10.0 gives the fraction 0, length 1, so two places. With tolerance 1
        // the half-width is 0.5, the bounds are 9.50 and 10.50, and an input of 10.3 passes.
        List<String> chk = Arrays.asList(String.valueOf(correctnum).split("\\."));
        int checkAfterDecimalPointlength;
        double diff1, diff2;
        if (chk.size() >= 2) {
            if (chk.get(1).length() <= 1) {
                checkAfterDecimalPointlength = chk.get(1).length() + 1;
            } else {
                checkAfterDecimalPointlength = chk.get(1).length();
            }
        } else {
            checkAfterDecimalPointlength = 0;

        }

        if(checkratio == 0) {
            Boolean isAnsCorrect = false;
            isAnsCorrect = (inputNum == correctnum) ? true : false;
            return isAnsCorrect;
        }
        // Bounds are formatted with Locale.US so that Double.parseDouble can read them back with a
        // dot as the decimal point.
        diff1 = correctnum - checkratio;
        String diff11 = String.format(Locale.US, "%." + checkAfterDecimalPointlength + "f", diff1);
        diff2 = correctnum + checkratio;
        String diff22 = String.format(Locale.US, "%." + checkAfterDecimalPointlength + "f", diff2);


        if(String.valueOf(inputNum).equals("")) {
            return false;
        } else if(Double.compare(inputNum,Double.parseDouble(diff11))>=0 && Double.compare(inputNum, Double.parseDouble(diff22))<=0) {
            return true;
        }else{
            return false;
        }

    }

    /**
     * True when the string holds any character other than an ASCII letter, a digit or a space; an
     * empty string gives false.
     */
    private boolean isSpecialCharacter(String inptutString){
        boolean isSpecialChar = false;
        String pattern = "[^A-Za-z0-9 ]";
        if(Pattern.compile(pattern).matcher(inptutString).find()) {
            isSpecialChar = true;
        }
        return isSpecialChar;

    }
    /**
     * Compares the two lists as sets, so order and repeats do not matter: [1, 5] matches [5, 1].
     */
    private boolean isSeparatorMatched(ArrayList<String> listA, ArrayList<String> listB) {
        boolean isDuplicate = false;
        if (new HashSet<String>(listA).equals(new HashSet<String>(listB))) {
            isDuplicate = true;
        }
        return isDuplicate;
    }

    /**
     * Returns, as strings, every index where the first character of symbol appears; symbol must
     * not be empty, since charAt(0) would throw. Example: 1,000,000 with a comma gives [1, 5].
     */
    private ArrayList<String> getIndixesOf(String str, String symbol) {
        ArrayList<String> colIndex = new ArrayList<String>();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == symbol.charAt(0)) {
                colIndex.add(String.valueOf(i));
            }
        }

        return colIndex;

    }
    /**
     * Collects each character matched by the pattern as a single-character entry, in order and
     * with repeats, skipping any equal to decimalSep. Passing an empty decimalSep skips nothing.
     */
    private ArrayList<String> getAllSeparators(String inputStr, String decimalSep) {
        ArrayList<String> allSeparators = new ArrayList<String>();
        String patternStr = "[^[a-z0-9$"   + "£€]]";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);

        while (matcher.find()) {
            String data = matcher.group(0);
            int listIndex = 0;
            while (listIndex < data.length()) {

                if (!data.substring(listIndex, listIndex + 1).equals(decimalSep)) {
                    allSeparators.add(data.substring(listIndex, listIndex + 1));
                }
                listIndex++;
            }

        }

        Log.i("TAG","Array of sep = " + allSeparators.size());
        return allSeparators;
    }

    /**
     * Joins, in order, all text the pattern matches in the answer. An empty result is what the
     * callers test before removing a symbol.
     */
    private String getCurrencySymbol(String ansStr){
        StringBuilder symbolStringBuilder = new StringBuilder();

        if (ansStr == null || ansStr.trim().isEmpty()) {
            System.out.println("Incorrect format of string");

        }
        Pattern pattern = Pattern.compile("[^[0-9!@&#*.,%’']*]");
        Matcher matcher = pattern.matcher(ansStr);
        while (matcher.find()) {
            symbolStringBuilder.append(matcher.group(0));
        }
        return symbolStringBuilder.toString();


    }
    /**
     * For a one-character separator this is its count, so a comma in 1,234,567 gives 2.
     */
    private int getOccuranceOfFraction(String str, String decimalFracSep) {
        int occurance =str.length() - str.replace(decimalFracSep, "").length();
        return occurance;
    }

    /**
     * Separators other than the decimal one must match exactly. Both strings need the same number
     * of separators, and each separator of the correct answer must appear in the input at the same
     * set of indices. Example: correct 1,000.5 accepts 1,000.5 but rejects 10,00.5, where the
     * comma has moved.
     */
    private boolean validateSeparator(String correctAnsStr, String decimalSepArat, String inputAnsStr){
        ArrayList<String> inputSeparators = getAllSeparators(inputAnsStr,decimalSepArat);
        ArrayList<String> correctSeparators = getAllSeparators(correctAnsStr,decimalSepArat);
        boolean isSepMatched= inputSeparators.size() == correctSeparators.size();
        for(String symbol: correctSeparators) {
            if (symbol.equals(decimalSepArat)) {
                continue;
            } else {
                ArrayList<String> indixOfSeperator = getIndixesOf(correctAnsStr, symbol);
                if (!inputSeparators.contains(symbol)) {
                    isSepMatched = false;
                } else {
                    ArrayList<String> indixOfOtherSeparator = getIndixesOf(inputAnsStr, symbol);
                    isSepMatched = isSepMatched && isSeparatorMatched(indixOfSeperator, indixOfOtherSeparator);
                }
            }

        }
        return isSepMatched;
    }
    /**
     * Removes every occurrence of the symbol once its spaces are stripped; a string without it
     * comes back unchanged.
     */
    private String removeCurrencySymbol(String currencySymbol,String ansStr){
        currencySymbol = currencySymbol.trim().replace(" ", "");
        if(ansStr.contains(currencySymbol)){
            ansStr=ansStr.replace(currencySymbol,"");
            return ansStr;
        }else{
            return ansStr;
        }
    }

    /**
     * Currency codes are grouped by the sign they are matched with: these with $, the next list
     * with €, and the last with £.
     */
    ArrayList<String> dollorCurrecyCode = new ArrayList<String>(Arrays.asList("BMD", "CAD","CLP","COP","CUP","CVE","DOP",
            "HKD","MXN","SBD","SGD","SRD","TTD","USD","XCD"));
    ArrayList<String> euroCurrecyCode = new ArrayList<String>(Arrays.asList("EUR"));
    ArrayList<String> poundCurrecyCode = new ArrayList<String>(Arrays.asList("FKP","GBP","GIP","SHP","EGP"));

    /**
     * Four cases, chosen by whether each symbol holds a non-alphanumeric character. If neither
     * does, the two trimmed strings must be equal, so two empty symbols match and an answer with
     * no symbol passes.
     */
    private boolean validateCurrencySymbol(String correctCurrencySymbol, String userCurrencySymbol) {
        boolean correctSymbolContainsSpecialChar = isSpecialCharacter(correctCurrencySymbol);
        boolean userSymbolContainsSpecialChar = isSpecialCharacter(userCurrencySymbol);
        String userCurSymbol = userCurrencySymbol.trim();
        String corrSymbol = correctCurrencySymbol.trim();

        ArrayList<String> arr = new ArrayList<String>();
        if(correctSymbolContainsSpecialChar && userSymbolContainsSpecialChar) {

            // A one-character correct sign matches the same sign, or the sign at either end of a
            // listed code. Example: $ accepts $, $USD and USD$.
            if(corrSymbol.length() == 1) {
                if(userCurSymbol.length() == 1) {
                    if(userCurSymbol.equals(corrSymbol)) {
                        return true;
                    }
                }else if(userCurSymbol.length() > 1){
                    if(userCurSymbol.contains(corrSymbol)){
                        if((userCurSymbol.startsWith(corrSymbol)) || (userCurSymbol.endsWith(corrSymbol))){
                            userCurSymbol = userCurSymbol.replace(corrSymbol, "");
                            if(this.dollorCurrecyCode.contains(String.valueOf(userCurSymbol)) ||
                                    this.poundCurrecyCode.contains(String.valueOf(userCurSymbol)) ||
                                    this.euroCurrecyCode.contains(String.valueOf(userCurSymbol))) {
                                return true;
                            }
                        }
                    }
                }


            }else if(corrSymbol.length() > 1) {

                // For a longer correct symbol, the sign is taken from its last character, or from
                // the second character when that is the whole rest. The user may write the sign
                // alone, the symbol as given, or the sign moved to the other end. Example: US$
                // accepts $, US$ and $US.
                String currencySign = "";
                if(corrSymbol.substring(1).equals("$")||corrSymbol.substring(1).equals("£") ||corrSymbol.substring(1).equals("€"))	{
                    currencySign = corrSymbol.substring(1);
                }
                else 	if(corrSymbol.substring(corrSymbol.length()-1).equals("$")|| corrSymbol.substring(corrSymbol.length()-1).equals("£") ||corrSymbol.substring(corrSymbol.length()-1).equals("€") )	{
                    currencySign = corrSymbol.substring(corrSymbol.length()-1);
                }
                String corSymbol = corrSymbol.replace(currencySign, "");
                arr.add(currencySign);
                arr.add(String.valueOf(corrSymbol));
                if(corrSymbol.startsWith(currencySign)) {
                    arr.add((corSymbol+currencySign));
                }else {
                    arr.add((currencySign+corSymbol));
                }
                return arr.contains(userCurSymbol) ? true: false;
            }
        } else if(correctSymbolContainsSpecialChar && !userSymbolContainsSpecialChar) {
            // The user typed a plain code. It is mapped to its sign and must equal a one-character
            // correct sign, or make up the longer correct symbol with that sign on either side.
            // Example: USD against $ passes.
            String sign="";
            if(this.dollorCurrecyCode.contains(String.valueOf(userCurSymbol))) {
                sign = "$";
            } else if(this.poundCurrecyCode.contains(String.valueOf(userCurSymbol))) {
                sign = "£";
            } else if(this.euroCurrecyCode.contains(String.valueOf(userCurSymbol))) {
                sign = "€";
            }
            if((corrSymbol.length() == 1) ? sign.equals(corrSymbol): ((corrSymbol.equals((sign+userCurSymbol)) || (corrSymbol.equals(userCurSymbol+sign))) ? true : false)) {
                return true;
            }
        } else if(!correctSymbolContainsSpecialChar && userSymbolContainsSpecialChar) {
            // The correct symbol is a plain code and the user typed a sign. The code's own sign is
            // accepted alone or on either side of the code. Example: correct GBP accepts £, GBP£
            // and £GBP.
            String sign="";
            if(this.dollorCurrecyCode.contains(String.valueOf(corrSymbol))) {
                sign = "$";
            } else if(this.poundCurrecyCode.contains(String.valueOf(corrSymbol))) {
                sign = "£";
            } else if(this.euroCurrecyCode.contains(String.valueOf(corrSymbol))) {
                sign = "€";
            }
            arr.add(sign);
            arr.add((corrSymbol+sign));
            arr.add((sign+corrSymbol));

            if(arr.contains(userCurSymbol)) {
                return true;
            }
        } else {
            if(userCurSymbol.equals(String.valueOf(corrSymbol))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both calls take the same two strings; the isCorrect flag chooses which one is normalised,
     * and then the two numbers are compared within the tolerance.
     */
    private boolean validateTolerance(String correctAnsStr,String inputNumber,String correctDecimalSep,double tolRatio,boolean checkSeparatorFirst) {
        double convertedCorrectNumber = getConvertedNumber(inputNumber,correctDecimalSep,checkSeparatorFirst,correctAnsStr,true);
        double convertedInputNumber =  getConvertedNumber(inputNumber,correctDecimalSep,checkSeparatorFirst,correctAnsStr,false);
        Log.i("TAG","Converted Actual Number = " + convertedCorrectNumber);
        Log.i("TAG","Converted Input Number = " + convertedInputNumber);
        return checkForTolerance(convertedCorrectNumber,convertedInputNumber,tolRatio);



    }
    /**
     * The two flags pick one of four paths, and each path ends in the tolerance check. Without
     * symbol checking, symbols and percent signs are simply removed. With it, the symbols must
     * match, and a percent sign in the input is allowed only at the end. With separator checking,
     * the grouping marks must sit where the correct answer has them. Any failed check returns
     * false.
     */
    private boolean checkFillAnswer(boolean checkSymbol,boolean checkSeparator,String correctAnsStr,String inputNumber,String decimalSepAnsRat,double tolAnsRatio) {



        String	correctSymbolInAns = getCurrencySymbol(correctAnsStr);
        String inputSymbol= getCurrencySymbol(inputNumber);



        if(!checkSeparator) {
            if(!checkSymbol) {
                String testActualNum =  (correctSymbolInAns.equals("")) ? correctAnsStr :removeCurrencySymbol(correctSymbolInAns, correctAnsStr);
                String testInputNum=inputSymbol.equals("") ? inputNumber : removeCurrencySymbol(inputSymbol, inputNumber);
                // The input's symbol is removed a second time here; removing it again from a
                // string that no longer contains it leaves the string unchanged.
                testInputNum=  removeCurrencySymbol(inputSymbol, testInputNum);

                if(testActualNum.contains("%"))	{
                    testActualNum = testActualNum.replace("%", "");
                }
                if(testInputNum.contains("%"))	{
                    testInputNum = testInputNum.replace("%", "");
                }
                return this.validateTolerance(testActualNum.trim(),testInputNum.trim(),decimalSepAnsRat,tolAnsRatio,checkSeparator);
            }else{
                if(this.validateCurrencySymbol(correctSymbolInAns, inputSymbol)) {
                    String testActualNum =  (correctSymbolInAns.equals("")) ? correctAnsStr :removeCurrencySymbol(correctSymbolInAns, correctAnsStr);
                    String testInputNum=inputSymbol.equals("") ? inputNumber : removeCurrencySymbol(inputSymbol, inputNumber);

                    if(testActualNum.contains("%"))	{
                            testActualNum = testActualNum.replace("%", "");
                    }
                    // 50% passes as 50, but %50 fails at once.
                    if(testInputNum.contains("%"))	{
                        if(testInputNum.endsWith("%")) {
                            testInputNum = testInputNum.replace("%", "");
                        } else {
                            return false;
                        }
                    }

                    return this.validateTolerance(testActualNum.trim(),testInputNum.trim(),decimalSepAnsRat,tolAnsRatio,checkSeparator);
                }

            }

        }else{
            if(!checkSymbol) {
                String testActualNum =  (correctSymbolInAns.equals("")) ? correctAnsStr :removeCurrencySymbol(correctSymbolInAns, correctAnsStr);
                String testInputNum = (inputSymbol.equals("") ? inputNumber : removeCurrencySymbol(inputSymbol, inputNumber)).trim();
                testActualNum = testActualNum.trim();
                testInputNum = removeCurrencySymbol(inputSymbol, testInputNum);
                // Grouping marks are compared before any number is converted, so 1,000 entered as
                // 10,00 fails without parsing.
                if(this.validateSeparator(testActualNum, decimalSepAnsRat, testInputNum)) {
                    return this.validateTolerance(testActualNum,testInputNum,decimalSepAnsRat,tolAnsRatio,checkSeparator);
                }
            }else{
                String testActualNum =  (correctSymbolInAns.equals("")) ? correctAnsStr :removeCurrencySymbol(correctSymbolInAns, correctAnsStr);
                String testInputNum=inputSymbol.equals("") ? inputNumber : removeCurrencySymbol(inputSymbol, inputNumber);
                boolean symbolMatched = this.validateCurrencySymbol(correctSymbolInAns, inputSymbol);
                testInputNum = testInputNum.trim();
                testActualNum = testActualNum.trim();
                boolean separatorMatched = this.validateSeparator(testActualNum, decimalSepAnsRat, testInputNum);
                // Both checks run before either result is tested; the answer needs both the symbol
                // and the separators to match before the tolerance is checked.
                if(symbolMatched && separatorMatched) {
                    return this.validateTolerance(testActualNum,testInputNum,decimalSepAnsRat,tolAnsRatio,checkSeparator);
                }
            }
        }

        return false;
    }
    /**
     * Despite its name, this always parses with US rules: a dot is the decimal point and commas
     * are grouping, so 1,234.5 gives 1234.5.
     */
    private double toDecimalWithAutoLocale(String input) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        Number number = null;
        try {
            number = nf.parse(input);
            Log.i("TAG","Number parsed = " + number.doubleValue());
            return number.doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            if(input==null){
                Log.i("TAG","Cannot convert this shit!");
            }
            // Text with no leading number, such as abc, cannot be parsed and is scored as 0.
            return 0;
        }
    }
}
