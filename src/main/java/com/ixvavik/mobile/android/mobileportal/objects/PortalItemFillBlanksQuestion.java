/*
 * Holds one fill-in-the-blank question read from a Couchbase Lite document. The constructor copies
 * the current revision's properties into fields, and the getters and setters expose those fields
 * afterwards. The question text has no field of its own; setQuestion passes it to the inherited
 * title. Equality and hashing use only the inherited id, so two instances for the same stored node
 * compare equal whatever their answer fields hold.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Jackson skips JSON keys that match no property instead of failing, and it uses the no-argument
 * constructor below to create the instance first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalItemFillBlanksQuestion extends PortalItemResourceNode {

	private static final long serialVersionUID = 8855917891563606785L;
	
	public static String TYPE = "PortalItemMultipleChoiceQuestion";
	public static final int QUESTION_TYPE = 1;

	/* Constant attribute names associated with resource node */

	private static final String JUSTIFICATION = "justification";
	private static final String QUESTION = "question";
    private static final String ANSWER = "answer";
    private static final String ANSWER_TOLERANCE = "answer_tolerance";
    private static final String ANSWER_CHECK_SYMBOLS = "answer_check_symbols";
    private static final String ANSWER_CHECK_SEPARATORS  = "answer_check_separators";
    private static final String ANSWER_FRACTION_SEPARATOR = "answer_fraction_separator";


    /**
     * Starts as an empty string, so getAnsweredQuestionID returns "" rather than null until a
     * value is set.
     */
    private String mAnsweredQuestionIndex = "";

    // field variables to hold up the data for a FillBlanksQuestion
    private String mJustification;
    private String mCorrectAnswer;
    private Double mAnswerTolerance;
    private Boolean mCheckSymbols;
    private Boolean mCheckSeparators;
    private String mAnswerFractionSeparator;

    private String justification_image;
    private String question_image;
    /**
     * Only setCorrect_answer_index assigns this; the document constructor leaves it null.
     */
    private Integer correct_answer_index;
    private String questionType;

	public PortalItemFillBlanksQuestion(){
		// empty constructor


    }

    public PortalItemFillBlanksQuestion(Document viewResultDoc) {
		super(viewResultDoc);


		// Fields come from the current revision only. A missing key leaves its field null, and the
		// casts below throw ClassCastException if a stored value has a different JSON type.
		final Map<String, Object> map = viewResultDoc.getCurrentRevision()
				.getProperties();

        mCorrectAnswer = (String) map.get(ANSWER);
        // Tolerance accepts either a stored number or a numeric string: 0.05 and "0.05" both
        // become 0.05 through String.valueOf and then parseDouble. A missing key gives 0, and a
        // non-numeric string throws NumberFormatException.
        mAnswerTolerance = map.get(ANSWER_TOLERANCE) == null ? 0d : Double.parseDouble(String.valueOf(map.get(ANSWER_TOLERANCE)));
        // The flag is kept as a Boolean wrapper, so a missing flag stays null and callers must
        // handle null as well as true and false.
        mCheckSymbols = (Boolean) map.get(ANSWER_CHECK_SYMBOLS);
        mCheckSeparators = (Boolean) map.get(ANSWER_CHECK_SEPARATORS);
        mJustification = (String) map.get(JUSTIFICATION);
        setQuestion((String) map.get(QUESTION));
        mAnswerFractionSeparator = (String) map.get(ANSWER_FRACTION_SEPARATOR);
        question_image = (String) map.get("question_image");
        justification_image = (String) map.get("justification_image");
	}

    /**
     * Unboxes the Integer, so it throws NullPointerException unless setCorrect_answer_index has
     * been called first.
     */
    public int getCorrect_answer_index() {
        return correct_answer_index;
    }

    public void setCorrect_answer_index(int correct_answer_index) {
        this.correct_answer_index = correct_answer_index;
    }

    public String getJustification() {
        return mJustification;
    }

    public void setJustification(String mJustification) {
        this.mJustification = mJustification;
    }

    public String getAnsweredQuestionID() {
        return mAnsweredQuestionIndex;
    }

    public void setAnsweredQuestionID(String mAnsweredQuestionIndex) {
        this.mAnsweredQuestionIndex = mAnsweredQuestionIndex;
    }

    public void setQuestion(String title) {
        setTitle(title);
    }

    public void setJustification_image(String justification_image) {
        this.justification_image = justification_image;
    }

    public String getJustification_image() {
        return justification_image;
    }

    public void setQuestion_image(String question_image) {
        this.question_image = question_image;
    }

    public String getQuestion_image() {
        return question_image;
    }

    public String getmCorrectAnswer() {
        return mCorrectAnswer;
    }

    public void setmCorrectAnswer(String mCorrectAnswer) {
        this.mCorrectAnswer = mCorrectAnswer;
    }

    public Double getAnswerTolerance() {
        return mAnswerTolerance;
    }

    public void setAnswerTolerance(Double answerTolerance) {
        this.mAnswerTolerance = answerTolerance;
    }

    public Boolean getmCheckSymbols() {
        return mCheckSymbols;
    }

    public void setmCheckSymbols(Boolean mCheckSymbols) {
        this.mCheckSymbols = mCheckSymbols;
    }

    public Boolean getmCheckSeparators() {
        return mCheckSeparators;
    }

    public void setmCheckSeparators(Boolean mCheckSeparators) {
        this.mCheckSeparators = mCheckSeparators;
    }

    public String getmAnswerFractionSeparator() {
        return mAnswerFractionSeparator;
    }

    public void setmAnswerFractionSeparator(String mAnswerFractionSeparator) {
        this.mAnswerFractionSeparator = mAnswerFractionSeparator;
    }

    @Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		if (!(o instanceof PortalItemFillBlanksQuestion))
			return false;

		final PortalItemFillBlanksQuestion qn = (PortalItemFillBlanksQuestion) o;

		// This instance's id must be non-null. A null id on the other object simply gives false.
		return (getId().equals(qn.getId()));

	}

	@Override
	public int hashCode() {

		// Hashes only the id, matching equals, so it also needs a non-null id.
		return this.getId().hashCode();
	}

}
