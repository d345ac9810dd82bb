/*
 * Represents one quiz attempt stored as a Couchbase Lite document: test metadata plus its
 * questions. Each question is held both in a sorted list and in a map keyed by question id. An
 * object is built from a stored document (through setQuestions on its raw question maps) or from a
 * list of Question objects, and create and update write the fields back through buildProperties.
 * The list sets the ordering and the score denominator; the map supplies the correct-answer count,
 * the total viewing time and every question written to storage. The no-argument constructor leaves
 * the map null, so questions must be set before scoring or saving.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalItemQuizData extends CouchUserDocument implements Comparable<PortalItemQuizData> {

	/* Constant attribute names associated with a PortalItemQuizData object */

	private static final String LOGTAG = "PortalItemQuizData";

	private static final long serialVersionUID = -8797635435645392165L;
	
	public static final String KEY_TEST = "test";
	public static final String KEY_TEST_TYPE = "test_type";

	/**
	 * Values meant for test_status; nothing in this class checks the field against them.
	 */
	public static final String QUIZ_STATUS_SUBMITTED = "submitted";
	public static final String QUIZ_STATUS_DRAFT = "draft";

	private static final String TYPE_TEST = "test";

	/* Test type constants */
	public static final String QUIZ_TYPE_PRACTICE = "practice";
	public static final String QUIZ_TYPE_TIMED = "timed";

	/* constants for this spec */
	private static final String TEST_TYPE = "test_type";
	private static final String DEVICE = "device";
	private static final String PARENT_ID = "parent_ID";
	private static final String START_TIME = "start_time";
	private static final String TEST_STATUS = "test_status";
	private static final String QUESTIONS = "questions";
	private static final String SCORE = "score";
	private static final String TEST_NAME = "test_name";
	private static final String PARENT_ERP_ID = "parent_erp_ID";
	private static final String PARENT_TYPE = "parent_type";
	private static final String END_TIME = "end_time";
	private static final String TEST_QUESTIONS_TYPE = "test_questions_type";
	private static final String TEST_DIFFICULTY_LEVEL = "test_difficulty_level";
	private static final String TEST_CONFIG_ID = "test_configurationID";

	// -------------------------
	// Data Model Fields
	// -------------------------
	private String test_type;
	private String device;
	private String parent_ID;
	private String start_time;
	private String test_status;
	private List<Question> questions;
	private Integer score;
	private String test_name;
	private String parent_erp_ID;
	private String parent_type;
	private String end_time;
	private String test_questions_type;
	private String test_difficulty_level;
	private String test_configurationID;
	private String default_test_configurationID;

	/* Quiz answer map */
	private ConcurrentHashMap<String, Question> mAnswerMap;
	private static final String DEFAULT_TEST_CONFIG_ID = "default_test_configurationID";

    /**
	 * Default constructor
	 */
	public PortalItemQuizData() {}

	@SuppressWarnings("unchecked")
	public PortalItemQuizData(final Document viewResultDoc) {

		super(viewResultDoc);
		final Map<String, Object> map = viewResultDoc.getCurrentRevision()
				.getProperties();

		test_type = (String) map.get(TEST_TYPE);
		device = (String) map.get(DEVICE);
		parent_ID = (String) map.get(PARENT_ID);
		parent_erp_ID = (String) map.get(PARENT_ERP_ID);
		parent_type = (String) map.get(PARENT_TYPE);
		start_time = (String) map.get(START_TIME);
		end_time = (String) map.get(END_TIME);
		test_status = (String) map.get(TEST_STATUS);
		score = (Integer) map.get(SCORE);
		test_name = (String) map.get(TEST_NAME);
		test_questions_type = (String) map.get(TEST_QUESTIONS_TYPE);
		test_difficulty_level = (String) map.get(TEST_DIFFICULTY_LEVEL);
		test_configurationID = (String) map.get(TEST_CONFIG_ID);
		default_test_configurationID = (String) map.get(DEFAULT_TEST_CONFIG_ID);
		setQuestions((ArrayList<LinkedHashMap<String, Object>>) map.get(QUESTIONS));
	}

	public PortalItemQuizData(final ArrayList<Question> questions,
			final String test_name, final String parent_ID,
			final String start_time, final String test_status,
			final String test_type, final int score, final String device,
			final String parent_erp_ID, final String parent_type,
			final String end_time, final String test_questions_type,
			final String test_difficulty_level) {

		this.questions = questions;
		final int questionCount = questions.size();

		// The map is filled before the sort, but its order does not matter because it is keyed by
		// id.
		mAnswerMap = new ConcurrentHashMap<String, Question>();

		for (int i = 0; i < questionCount; i++) {
			final Question q = questions.get(i);
			mAnswerMap.put(q.getQuestion_id(), q);
		}

		// this.questions is the caller's own list, so this sort reorders the list that was passed
		// in, using Question's natural ordering.
		Collections.sort(this.questions);
		// test_configurationID and default_test_configurationID are not parameters, so they stay
		// null on this path.
		this.test_name = test_name;
		this.parent_ID = parent_ID;
		this.start_time = start_time;
		this.test_status = test_status;
		this.test_type = test_type;
		this.score = score;
		this.device = device;
		this.parent_erp_ID = parent_erp_ID;
		this.parent_type = parent_type;
		this.end_time = end_time;
		this.test_questions_type = test_questions_type;
		this.test_difficulty_level = test_difficulty_level;
	}

	public void setTest_difficulty_level(final String test_difficulty_level) {
		this.test_difficulty_level = test_difficulty_level;
	}

	public String getTest_difficulty_level() {
		return test_difficulty_level;
	}

	public String getTest_questions_type() {
		return test_questions_type;
	}

	public void setTest_questions_type(final String test_questions_type) {
		this.test_questions_type = test_questions_type;
	}

	public String getParent_erp_ID() {
		return parent_erp_ID;
	}

	public void setParent_erp_ID(final String parent_erp_ID) {
		this.parent_erp_ID = parent_erp_ID;
	}

	public String getParent_type() {
		return parent_type;
	}

	public void setParent_type(final String parent_type) {
		this.parent_type = parent_type;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(final String end_time) {
		this.end_time = end_time;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(final String device) {
		this.device = device;
	}

	public void setTest_name(final String title) {
		this.test_name = title;
	}

	public String getTest_name() {
		return test_name;
	}

	public void setParent_ID(final String parent_ID) {
		this.parent_ID = parent_ID;
	}

	public String getParent_ID() {
		return parent_ID;
	}

	public void setStart_time(final String start_time) {
		this.start_time = start_time;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setTest_status(final String test_status) {
		this.test_status = test_status;
	}

	public String getTest_status() {
		return test_status;
	}

	public void setTest_type(final String test_type) {
		this.test_type = test_type;
	}

	public String getTest_type() {
		return test_type;
	}

	// Custom functions to process JSON-converted questions_array
	public void setQuestions(final ArrayList<LinkedHashMap<String, Object>> questionsArray) {

		// Logging calls toString on the argument, so a null questions array throws
		// NullPointerException here.
		DebugHandler.log(LOGTAG, questionsArray.toString());

		final int questionCount = questionsArray.size();

		this.questions = new ArrayList<Question>(questionCount);
		mAnswerMap = new ConcurrentHashMap<String, Question>(questionCount);

		for (int i = 0; i < questionCount; i++) {

			final ObjectMapper mapper = new ObjectMapper();

			// a document saved in this process may hold its questions as TreeMaps; convertValue copies either kind
			final Object currentQObject = questionsArray
					.get(i);
			final LinkedHashMap map = mapper.convertValue(currentQObject,
					LinkedHashMap.class);

			// Entries whose question id is missing or not a String are dropped from both the list
			// and the map. A stored array of 5 with one numeric id yields 4 questions.
			if (map.get(Question.KEY_QUESTION_ID) instanceof String) {
				final Question q = new Question(map);
				mAnswerMap.put(q.getQuestion_id(), q);
				questions.add(q);
			}

		}

		// Only the list is reordered; the map is already complete at this point.
		Collections.sort(questions);
	}

	/*
	 * This version is meant to be used internally and is not exported as JSON
	 */
	@JsonIgnore
	public List<Question> getQuestionsArray() {
		return questions;
	}

	// Custom functions to process questions_array (HashMap) into JSON object
	public ArrayList<LinkedHashMap<String, Object>> getQuestions() {
		// Returns null rather than an empty list when no questions were ever set. Otherwise it
		// builds one fresh map per entry of mAnswerMap, in the map's iteration order rather than
		// the sorted list order.
		final ArrayList<LinkedHashMap<String, Object>> questionArray = new ArrayList<LinkedHashMap<String, Object>>();

		if (mAnswerMap == null) {
			return null;
		}

		final Enumeration<String> e = mAnswerMap.keys();
		while (e.hasMoreElements()) {
			final String currKey = e.nextElement();
			questionArray.add(mAnswerMap.get(currKey).populateHashMap());
		}

		return questionArray;
	}

	@JsonIgnore
	public ConcurrentHashMap<String, Question> getQuestionsMap() {

		return mAnswerMap;
	}

	public int getScore() {
		// Percentage of correct answers over the list size, using integer division: 7 correct of 9
		// questions gives 700 / 9 = 77, and an empty list gives 0. The stored score field set by
		// setScore is not consulted.
		return getQuestionsArray().isEmpty() ? 0 : (int) Math.floor((getTotalScore() * 100) / getQuestionsArray().size());
	}

	@JsonIgnore
	public int getTotalScore() {

		final Enumeration<String> e = mAnswerMap.keys();
		int quizScore = 0;

		while (e.hasMoreElements()) {
			final String currKey = e.nextElement();
			final Boolean answerResult = mAnswerMap.get(currKey)
					.isAnswer_result();
			// A null result counts like a wrong answer and adds nothing.
			if (answerResult != null) {
				quizScore += answerResult ? 1 : 0; // if true, add 1,
														// else 0
			}
		}

		return quizScore;
	}

	public void setScore(final int score) {
		this.score = score;
	}

	@JsonIgnore
	public double getTotalQuestionTimeRaw() {

		double totalTimeRaw = 0;

		// With no question map the total is 0 rather than an exception.
		if (mAnswerMap != null) {
			final Enumeration<String> e = mAnswerMap.keys();
			while (e.hasMoreElements()) {
				final String currKey = e.nextElement();
				totalTimeRaw += mAnswerMap.get(currKey).getView_duration();

			}
		}
		return totalTimeRaw;
	}

	@JsonIgnore
	public CharSequence getTotalQuestionTime() {

		// The fractional part of the summed durations is truncated before formatting, so 90.9
		// becomes 90.
		return Utils.getDurationString((int) getTotalQuestionTimeRaw());

	}
	
	@Override
	public void update() throws CouchbaseLiteException {
		
		// The updater receives a new revision built from the current one. buildProperties
		// overwrites only its own keys in the existing user properties, so other stored keys such
		// as default_test_configurationID survive. Returning true tells Couchbase Lite to save the
		// revision.
		getDocument().update(new Document.DocumentUpdater() {
			@Override
			public boolean update(UnsavedRevision newRev) {

				newRev.setUserProperties(buildProperties(newRev
						.getUserProperties()));

				return true;
			}
		});
		
	}
	
	@Override
	public PortalItemQuizData create(final Database database) throws CouchbaseLiteException {
		
		// Starting from an empty map means only the keys buildProperties writes are stored;
		// default_test_configurationID is not among them.
		final Map<String, Object> props = this.buildProperties(new HashMap<String, Object>());

		final Document doc = database.createDocument();
		doc.putProperties(props);

		// The document is attached only after putProperties succeeds, so a failed save throws
		// before this object's document changes.
		setDocument(doc);

		return this;
	}

	@Override
	protected Map<String, Object> buildProperties(final Map<String, Object> props) {

		props.put(TEST_TYPE, test_type);
		props.put(DEVICE, device);
		props.put(PARENT_ID, parent_ID);
		props.put(PARENT_ERP_ID, parent_erp_ID);
		props.put(PARENT_TYPE, parent_type);
		props.put(START_TIME, start_time);
		props.put(END_TIME, end_time);
		props.put(TEST_STATUS, test_status);
		// Writes the score field as last set, not the percentage computed by getScore.
		props.put(SCORE, score);
		props.put(TEST_NAME, test_name);
		props.put(TEST_QUESTIONS_TYPE, test_questions_type);
		props.put(TEST_DIFFICULTY_LEVEL, test_difficulty_level);

		// Questions are written from the map, not the list, so a duplicated id appears once and
		// the stored order is the map's iteration order. A null map (no-argument constructor with
		// no setQuestions call) throws NullPointerException here.
		final Enumeration<String> e = mAnswerMap.keys();
		final List<Object> answers = new ArrayList<>();
		while (e.hasMoreElements()) {
			final String currKey = e.nextElement();
			answers.add(mAnswerMap.get(currKey).populateHashMap());
		}
		props.put(QUESTIONS, answers);
		props.put(TEST_CONFIG_ID, test_configurationID);

		return props;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only test_type is hashed, matching equals, so all quizzes of one type share a hash.
		result = prime * result + ((test_type == null) ? 0 : test_type.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		final PortalItemQuizData other = (PortalItemQuizData) obj;
		// Equality uses test_type alone, so two different attempts of the same type are equal.
		// This matters for any set or map key holding these objects.
		if (test_type == null) {
			if (other.test_type != null) {
				return false;
			}
		} else if (!test_type.equals(other.test_type)) {
			return false;
		}
		return true;
	}

	public String getTest_configurationID(){
		return test_configurationID;
	}
	public void setTest_configurationID(String test_configurationID){
		this.test_configurationID = test_configurationID;
	}

	public String getDefault_test_configurationID(){
		return default_test_configurationID;
	}
	public void setDefault_test_configurationID(String test_configurationID){
		this.default_test_configurationID = test_configurationID;
	}

	/**
	 * Always returns the constant "test", independent of the test_type field.
	 */
	public String getType() {
		return TYPE_TEST;
	}

	@Override
	public int compareTo(final PortalItemQuizData another) {
		// Orders by end_time as plain strings, and both values must be non-null. The order is
		// chronological only when every end_time uses one fixed-width format.
		return this.end_time.compareTo(another.getEnd_time());
	}

}
