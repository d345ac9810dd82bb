/*
 * Maps a Couchbase Lite progress document to typed fields and back. The constructor copies the
 * current revision's properties into nullable fields. The numeric getters turn missing values into
 * 0, and the setters change only the in-memory fields. Nothing is stored until update() writes the
 * fields into a new revision of the bound document, or create() saves them as a new document in
 * the given database and binds it. Both go through buildProperties, so the same keys are written
 * either way.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields are boxed so that a property absent from the document stays null here and is written back
 * as null rather than as 0.
 */
public class Progress extends CouchUserDocument {

    public final static String DOC_TYPE = "progress";
    private static final String TYPE = "type";
    private static final String COMPLETION = "completion";
    private static final String SCORE = "score";
    private static final String UPDATED_ON = "updated_on";
    private static final String ANSWERED_QUESTIONS = "answered_questions";
    private static final String CORRECT_ANSWERS = "correct_answers";
    private static final String PARENT_ID = "parent_id";
    private static final String OVERALL_PROGRESS_BAND = "overall_progress_band";
    private static final String SCORECARD_PROGRESS_BAND = "scorecard_progress_band";
    public static final String KEY_SCORECARD = "scorecard";
    public static final String KEY_PROGRESS = "progress";

    private String type;
    private Double completion;
    private Double score;
    private String updated_on;
    private Integer answered_questions;
    private Integer correct_answers;
    private String parent_id;
    private Integer overall_progress_band;
    private Integer scorecard_progress_band;

    public Progress(Document doc) {
        super(doc);

        // Properties come from the revision that was current when this object was built, so later
        // changes to the stored document are not seen by these fields.
        final Map<String, Object> properties =
                doc.getCurrentRevision().getProperties();

        type = (String) properties.get(TYPE);
        // Completion and score may be stored as any JSON number, so they are read through Number;
        // a stored 75 held as an Integer becomes 75.0.
        completion = properties.get(COMPLETION) == null ? null : ((Number) properties.get(COMPLETION)).doubleValue();
        score = properties.get(SCORE) == null ? null : ((Number) properties.get(SCORE)).doubleValue();
        updated_on = (String) properties.get(UPDATED_ON);

        // These are cast straight to Integer, so the stored values must be integer-typed or
        // absent; an absent value gives null.
        answered_questions = (Integer) properties.get(ANSWERED_QUESTIONS);
        correct_answers = (Integer) properties.get(CORRECT_ANSWERS);
        parent_id = (String) properties.get(PARENT_ID);
        overall_progress_band = (Integer) properties.get(OVERALL_PROGRESS_BAND);
        scorecard_progress_band =   (Integer) properties.get(SCORECARD_PROGRESS_BAND);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A missing completion reads as 0 so callers never unbox null, which means a stored 0 and a
     * missing value look the same here.
     */
    public double getCompletion() {
        return completion == null ? 0 : completion;
    }

    /**
     * Once set, the field is non-null and buildProperties writes this value instead of null.
     */
    public void setCompletion(double completion) {
        this.completion = completion;
    }

    public double getScore() {
        return score == null ? 0 : score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public int getAnswered_questions() {
        return answered_questions == null ? 0 : answered_questions;
    }

    public void setAnswered_questions(int answered_questions) {
        this.answered_questions = answered_questions;
    }

    public int getOverall_progress_band() { return overall_progress_band == null ? 0 : overall_progress_band;   }

    public void setOverall_progress_band(int overall_progress_band) {
        this.overall_progress_band = overall_progress_band;
    }

    public int getScorecard_progress_band() {
        return scorecard_progress_band == null ? 0 : scorecard_progress_band;
    }

    public void setScorecard_progress_band(int scorecard_progress_band) {
        this.scorecard_progress_band = scorecard_progress_band;
    }

    public int getCorrect_answers() {
        return correct_answers == null ? 0 : correct_answers;
    }

    public void setCorrect_answers(int correct_answers) {
        this.correct_answers = correct_answers;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * Writes this object's fields into a new revision of the stored document
     * through doc.update().
     */
    @Override
    public void update() throws CouchbaseLiteException {
        // Document.update hands the updater an unsaved revision with the latest properties, and
        // returning true asks for it to be saved. Merging into those user properties keeps keys
        // this class does not handle.
        getDocument().update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision unsavedRevision) {
                unsavedRevision.setUserProperties(buildProperties(unsavedRevision.getUserProperties()));
                return true;
            }
        });
    }

    /**
     * Saves the fields as a new document and binds that document to this object.
     * @return this object
     * @throws CouchbaseLiteException
     */
    @Override
    public Progress create(Database db) throws CouchbaseLiteException {
        // Starts from an empty map, so the new document holds only this class's nine keys;
        // createDocument supplies the document id.
        final Map<String, Object> properties = buildProperties(new HashMap<String, Object>());
        Document doc = db.createDocument();
        doc.putProperties(properties);
        // Binding after the save means getDocument() and later update() calls act on the newly
        // created document.
        setDocument(doc);

        return this;
    }

    /**
     * Puts this object's fields into the given map and returns it.
     */
    @Override
    protected Map<String, Object> buildProperties(Map<String, Object> properties) {
        // Null fields are put as null values rather than skipped, so an unset field overwrites any
        // earlier stored value for that key.
        properties.put(TYPE, type);
        properties.put(COMPLETION, completion);
        properties.put(SCORE, score);
        properties.put(UPDATED_ON, updated_on);
        properties.put(ANSWERED_QUESTIONS, answered_questions);
        properties.put(CORRECT_ANSWERS, correct_answers);
        properties.put(PARENT_ID, parent_id);
        properties.put(OVERALL_PROGRESS_BAND, overall_progress_band);
        properties.put(SCORECARD_PROGRESS_BAND, scorecard_progress_band);

        return properties;
    }
}
