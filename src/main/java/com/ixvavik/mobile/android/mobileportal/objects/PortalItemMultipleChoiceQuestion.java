/*
 * Holds one multiple-choice question read from a Couchbase Lite document: the option texts, the
 * answer list, a justification with optional images, the correct option's index and an answered
 * index. The constructor copies the current revision's properties into these fields, and the
 * question text goes into the inherited title. Equality and hashing rest only on the inherited id.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalItemMultipleChoiceQuestion extends PortalItemResourceNode {

	private static final long serialVersionUID = 8855917891563606785L;
	
	public static String TYPE = "PortalItemMultipleChoiceQuestion";
	public static final int QUESTION_TYPE = 1;

	/* Constant attribute names associated with resource node */

	private static final String OPTIONS = "options";
	private static final String ANSWERS = "answers";
	private static final String JUSTIFICATION = "justification";
	private static final String JUSTIFICATION_IMAGE = "justification_image";
	private static final String CORRECT_ANSWER_INDEX = "correct_answer_index";
	private static final String QUESTION_IMAGE = "question_image";
	private static final String QUESTION = "question";

	/* field variables to hold up the data for a multiple choice question */

	private List<String> mOptions;
	private List<String> mAnswers;
	private String mJustification;

	private String question_image;
	private String justification_image;

	private Integer correct_answer_index;

	/**
	 * The value -1 lies outside every list index, so it cannot collide with a valid position in
	 * mOptions until setAnsweredQuestionID stores one.
	 */
	private int mAnsweredQuestionIndex = -1;

	public PortalItemMultipleChoiceQuestion() {

		// empty constructor

	}

	public PortalItemMultipleChoiceQuestion(Document viewResultDoc) {

		super(viewResultDoc);

		final Map<String, Object> map = viewResultDoc.getCurrentRevision()
				.getProperties();

		// These list casts are unchecked. A stored list with non-string elements is accepted here
		// and fails only when an element is read as a String.
		mOptions = (List<String>) map.get(OPTIONS);
		mAnswers = (List<String>) map.get(ANSWERS);
		mJustification = (String) map.get(JUSTIFICATION);
		// The stored number must arrive as an Integer or the cast throws. A missing key leaves the
		// field null, and getCorrect_answer_index then throws when it unboxes.
		correct_answer_index = (Integer) map.get(CORRECT_ANSWER_INDEX);

		setQuestion((String) map.get(QUESTION));
		question_image = (String) map.get(QUESTION_IMAGE);
		justification_image = (String) map.get(JUSTIFICATION_IMAGE);

	}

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

	public int getAnsweredQuestionID() {
		return mAnsweredQuestionIndex;
	}

	public void setAnsweredQuestionID(int answeredQuestionIndex) {
		this.mAnsweredQuestionIndex = answeredQuestionIndex;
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

	public List<String> getOptions() {
		return mOptions;
	}

	public void setOptions(List<String> options) {
		this.mOptions = options;
	}

	public List<String> getAnswers() {
		return mAnswers;
	}

	public void setAnswers(List<String> answers) {
		this.mAnswers = answers;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		if (!(o instanceof PortalItemMultipleChoiceQuestion))
			return false;

		final PortalItemMultipleChoiceQuestion qn = (PortalItemMultipleChoiceQuestion) o;

		// Requires a non-null id on this instance. hashCode below uses the same id, so equal
		// questions share a hash.
		return (getId().equals(qn.getId()));

	}

	@Override
	public int hashCode() {

		return this.getId().hashCode();
	}

}
