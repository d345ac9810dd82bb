/*
 * Drives one quiz attempt over a PortalItemQuizData. It keeps the current question index, moves it
 * forward and back while notifying an optional listener, and records answers into the Question
 * entries held in the data's question map. Question content is resolved per index, first from the
 * application model and otherwise from the selected sitting's Couchbase Lite database. Answer
 * status compares a recorded answer with the model's question: multiple-choice answers by the
 * correct index, fill-in-the-blank answers by the stored result. setFinished marks the attempt
 * submitted.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Quiz {

    /**
     * Starts at 0 and is kept within 0..mQuestionCount-1 by nextQuestion and previousQuestion;
     * setCurrentQuestionIndex does not check the range.
     */
    private int mCurrentQuestionIndex;
    /**
     * Fixed at construction and used by nextQuestion, while getQuestionCount reads the live list
     * size, so the two differ if the list changes afterwards.
     */
    private int mQuestionCount;
    private String mTitle;


    private PortalItemQuizData mPortalItemQuizData;
    private PortalItemDefaultTestConfiguration mDefaultTestConfiguration;

    private PortalItemResourceNode mTestConfiguration;

    private QuestionChangedListener mQuestionChangedListener;

    /**
     * Result codes returned by getAnsweredStatusForQuestion.
     */
    public static final int ANSWER_NOT_ANSWERED = 0;
    public static final int ANSWER_CORRECT = 1;
    public static final int ANSWER_INCORRECT = 2;

    public interface QuestionChangedListener {
        public void onQuestionChanged(int index);
    }

    public Quiz(PortalItemQuizData quiz, String title) {
        mPortalItemQuizData = quiz;


        mQuestionCount = getPortalItemQuizData().getQuestionsArray().size();

        mTitle = title;
    }

    public String getID() {
        return getPortalItemQuizData().getId();
    }

    /**
     * Returns the test name from the quiz data, not the title passed to the constructor; that
     * title is returned by getDescription.
     */
    public String getTitle() {
        return getPortalItemQuizData().getTest_name();

    }

    public  String getDescription() {
        return mTitle;
    }

    public List<Question> getQuestions() {
        return getPortalItemQuizData().getQuestionsArray();
    }

    public String getType() {
        return getPortalItemQuizData().getTest_type();
    }

    public int getQuestionCount() {
        return getPortalItemQuizData().getQuestionsArray().size();
    }

    public Object getCurrentQuestion() {
        return getQuestionAtIndex(mCurrentQuestionIndex);
    }

    public String getCurrentQuestionID() {
        Object currentQuestion = getQuestionAtIndex(mCurrentQuestionIndex);
        if (currentQuestion instanceof PortalItemMultipleChoiceQuestion) {
            return ((PortalItemMultipleChoiceQuestion)currentQuestion).getId();
        }else if (currentQuestion instanceof PortalItemFillBlanksQuestion){
            return ((PortalItemFillBlanksQuestion)currentQuestion).getId();
        }
        else {
            return null;
        }
    }

    /**
     * An index of -1 selects the current question, and any other index is used as given; question
     * types other than multiple-choice and fill-in-the-blank give null.
     */
    public String getQuestionID(int questionIndex) {
        Object question;
        if (questionIndex == -1) {
            question = getQuestionAtIndex(mCurrentQuestionIndex);
        }else {
            question = getQuestionAtIndex(questionIndex);
        }
        if (question instanceof PortalItemMultipleChoiceQuestion) {
            return ((PortalItemMultipleChoiceQuestion)question).getId();
        }else if (question instanceof PortalItemFillBlanksQuestion){
            return ((PortalItemFillBlanksQuestion)question).getId();
        }
        else {
            return null;
        }

    }

    /**
     *
     * @param index
     * @return the question object at the index from the model, or one loaded from the database, or null
     */
    public Object getQuestionAtIndex(int index) {

        // The Question entries carry only ids; an index outside the list throws
        // IndexOutOfBoundsException from List.get.
        String id = getPortalItemQuizData().getQuestionsArray().get(index).getQuestion_id();
        // A question already in the model wins, so the database is read only for ids the model
        // does not have.
        if (IxvaVikApplication.getModel().getQuestionFromID(id) != null) {
            return IxvaVikApplication.getModel().getQuestionFromID(id);
        }else {
            try {
                // The database is named by the model's selected sitting, so a sitting must be
                // selected before this fallback runs.
                Database db =  IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
                if (db != null) {
                    Document doc = db.getDocument(id);
                    if (doc != null && doc.getCurrentRevision() != null) {
                        // Only a question_type of fill_in_blank is treated specially; any other or
                        // missing type builds a multiple-choice question.
                        if ("fill_in_blank".equals(doc.getProperty("question_type"))) {
                            return new PortalItemFillBlanksQuestion(doc);
                        }
                        return new PortalItemMultipleChoiceQuestion(doc);
                    }else {
                        return null;
                    }
                }
            } catch (CouchbaseLiteException e) {
                // A database error is printed and falls through to the final null, the same result
                // as a missing database.
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getCurrentQuestionIndex() {
        return mCurrentQuestionIndex;
    }

    public boolean isTimed() {
        return getPortalItemQuizData().getTest_type().equals(PortalItemQuizData.QUIZ_TYPE_TIMED);
    }

    public boolean isFinished() {
        return getPortalItemQuizData().getTest_status().equals(PortalItemQuizData.QUIZ_STATUS_SUBMITTED);
    }

    public void setCurrentQuestionIndex(int index) {
        mCurrentQuestionIndex = index;
    }

    /**
     * Stamps the answer time as now and overwrites the matching entry's result, index and start
     * time; an unknown id or a missing map records nothing. Setting answer_time is what makes
     * populateHashMap emit the answer keys.
     */
    public void setQuestionAnswered(Boolean answer_result, int multiple_choice_answer_index, String start_time,String question_id) {

        String answer_time = Utils.getNowAsString();
        PortalItemQuizData quiz = getPortalItemQuizData();
        if (quiz != null && quiz.getQuestionsMap() != null){
            Question question = getPortalItemQuizData().getQuestionsMap().get(question_id);
            if (question != null) {
                question.setAnswer_result(answer_result);
                question.setAnswer_index(multiple_choice_answer_index);
                question.setStart_time(start_time);
                question.setAnswer_time(answer_time);
            }
        }
    }

    /**
     * Works like the multiple-choice overload but stores the typed answer instead of an index.
     */
    public void setQuestionAnswered(Boolean answer_result, String answer_fill, String start_time,String question_id) {

        String answer_time = Utils.getNowAsString();
        PortalItemQuizData quiz = getPortalItemQuizData();
        if (quiz != null && quiz.getQuestionsMap() != null) {
            Question question = getPortalItemQuizData().getQuestionsMap().get(question_id);
            if (question != null) {
                question.setAnswer_result(answer_result);
                question.setAnswer_fill(answer_fill);
                question.setStart_time(start_time);
                question.setAnswer_time(answer_time);
            }
        }
    }


    /**
     * Reports unanswered when the map or the entry is missing, or when both answers are empty; for
     * example, index -1 with answer_fill null returns ANSWER_NOT_ANSWERED before the model is
     * consulted.
     */
    public int getAnsweredStatusForQuestion(String question_id) {
        PortalItemQuizData quizData = getPortalItemQuizData();
        if (quizData != null && question_id != null) {
            ConcurrentHashMap<String, Question> questionHashMap = quizData.getQuestionsMap();
            if (questionHashMap == null) {
                return  ANSWER_NOT_ANSWERED;
            }
            Question question = questionHashMap.get(question_id);
            if (question == null) {
                return ANSWER_NOT_ANSWERED;
            }

            if (question.getMultiple_choice_answer_index() == -1 && question.getAnswer_fill() == null) {
              return  ANSWER_NOT_ANSWERED;
            }


            // Only the model is consulted here, not the database fallback used by
            // getQuestionAtIndex; a question absent from the model, or of another type, falls
            // through to ANSWER_INCORRECT.
            Object portalQuestion = IxvaVikApplication.getModel().getQuestionFromID(question_id);
            if (portalQuestion instanceof PortalItemMultipleChoiceQuestion) {
                // For example, a correct index of 2 and a chosen index of 2 give ANSWER_CORRECT,
                // while a chosen index of 1 gives ANSWER_INCORRECT.
                return  ((PortalItemMultipleChoiceQuestion)portalQuestion).getCorrect_answer_index() == question.getMultiple_choice_answer_index() ? ANSWER_CORRECT  :  ANSWER_INCORRECT ;
            }else if (portalQuestion instanceof PortalItemFillBlanksQuestion){
                // Fill-in-the-blank correctness is not checked again here; the result stored by
                // setQuestionAnswered decides it.
                return question.getAnswer_result() ? ANSWER_CORRECT  :  ANSWER_INCORRECT;
            }



        }

        // Also reached when the quiz data or the question id is null.
        return ANSWER_INCORRECT;

    }

    /**
     * The flag is not read: every call marks the test submitted, stamps the end time as now and
     * passes the current score back through setScore.
     */
    public void setFinished(boolean is_finished) {
        getPortalItemQuizData().setTest_status(PortalItemQuizData.QUIZ_STATUS_SUBMITTED);
        getPortalItemQuizData().setEnd_time(Utils.getNowAsString());
        getPortalItemQuizData().setScore(getPortalItemQuizData().getScore());
    }



    public void setQuestionChangedListener(QuestionChangedListener  questionChangedListener) {
        mQuestionChangedListener = questionChangedListener;

    }

    public void nextQuestion() {
        // Moves only while a later question exists: with 5 questions, index 4 stays put and the
        // listener is not called.
        if (mCurrentQuestionIndex < mQuestionCount - 1) {
            mCurrentQuestionIndex++;
            if (mQuestionChangedListener != null) {
                mQuestionChangedListener.onQuestionChanged(mCurrentQuestionIndex);
            }
        }
    }

    public void previousQuestion() {
        // Stops at 0, and in that case the listener is not notified.
        if (mCurrentQuestionIndex > 0) {
            mCurrentQuestionIndex--;
            if (mQuestionChangedListener != null) {
                mQuestionChangedListener.onQuestionChanged(mCurrentQuestionIndex);
            }
        }
    }

    public String getPortalItemQuizDataID() {
        return mPortalItemQuizData.getId();
    }

    public PortalItemQuizData getPortalItemQuizData() {
        return mPortalItemQuizData;
    }

    public PortalItemResourceNode getTestConfiguration() {
        return mTestConfiguration;
    }

    public void setTestConfiguration(PortalItemResourceNode testConfiguration) {
        mTestConfiguration = testConfiguration;
    }

    public PortalItemDefaultTestConfiguration getDefaultTestConfiguration() {
        return mDefaultTestConfiguration;
    }

    public void setDefaultTestConfiguration(PortalItemDefaultTestConfiguration defaultTestConfiguration) {
        mDefaultTestConfiguration = defaultTestConfiguration;
    }

    public int getDifficulty() {
        // Returns the constant 1; the quiz data is not consulted.
        return 1;
    }

}
