/*
 * Reads a test configuration node from a Couchbase Lite document: the base class constructor fills
 * the common node fields, then this constructor adds the test type, description, eight boolean
 * options and a time limit. Options are kept as nullable wrappers, so a missing key reads back as
 * null, and the public DEFAULT_VALUE_ constants give a fallback for each of the eight boolean
 * flags. Setters change only the object in memory; this class has no method that writes back to
 * the database.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;

import java.util.Map;

/**
 * Object pulled from the CouchDB server specifying the default test configuration.
 *
 */

public class PortalItemDefaultTestConfiguration extends PortalItemBaseNode {
    /**
     * Property keys read from the current revision; the trailing note gives the Java type each
     * value is cast to, so a stored value of another type makes the constructor throw
     * ClassCastException.
     */
    private static final String TEST_TYPE                   = "test_type";                   // text
    private static final String TEST_DESCRIPTION            = "test_description";          // text
    private static final String SHOW_QUESTION_ID            = "show_question_ID";            // boolean
    private static final String ALLOW_QUERY                 = "allow_query";                 // boolean
    private static final String ALLOW_FLAGGING              = "allow_flagging";              // boolean
    private static final String SHOW_QUESTION_TIMER         = "show_question_timer";         // boolean
    private static final String SHOW_TEST_TIMER             = "show_test_timer";             // boolean
    private static final String TEST_TIME_LIMIT             = "test_time_limit";             // int
    private static final String SHOW_RIGHT_ANSWER           = "show_right_answer";           // boolean
    private static final String LET_USER_MODIFY_ANSWER      = "let_user_modify_answer";      // boolean
    private static final String SHOW_TIMES_IN_TEST_RESULTS  = "show_times_in_test_results";  // boolean

    /**
     * Fallback values for the eight boolean options; the constructor does not apply them, so a
     * missing key still reads back as null from the getter.
     */
    public static final boolean DEFAULT_VALUE_SHOW_QUESTION_ID = true;
    public static final boolean DEFAULT_VALUE_ALLOW_QUERY = true;
    public static final boolean DEFAULT_VALUE_ALLOW_FLAGGING = true;
    public static final boolean DEFAULT_VALUE_SHOW_QUESTION_TIMER = false;
    public static final boolean DEFAULT_VALUE_SHOW_TEST_TIMER = false;
    public static final boolean DEFAULT_VALUE_SHOW_RIGHT_ANSWER = true;
    public static final boolean DEFAULT_VALUE_LET_USER_MODIFY_ANSWER = false;
    public static final boolean DEFAULT_VALUE_SHOW_TIMES_IN_TEST_RESULTS = true;

    /**
     * Wrapper types keep an absent property as null instead of false or 0, so callers can tell an
     * unset option from an explicit value.
     */
    private String test_type;
    private String test_description;
    private Boolean show_question_ID;
    private Boolean allow_query;
    private Boolean allow_flagging;
    private Boolean show_question_timer;
    private Boolean show_test_timer;
    private Integer test_time_limit;
    private Boolean show_right_answer;
    private Boolean let_user_modify_answer;
    private Boolean show_times_in_test_results;

    public PortalItemDefaultTestConfiguration(Document document) {
        super(document);

        // Reads the current revision's properties, while the superclass constructor has already
        // read the common fields through document.getProperties().
        Map<String, Object> prop = document.getCurrentRevision().getProperties();

        test_type = (String) prop.get(TEST_TYPE);
        test_description = (String) prop.get(TEST_DESCRIPTION);
        show_question_ID = (Boolean) prop.get(SHOW_QUESTION_ID);
        allow_query = (Boolean) prop.get(ALLOW_QUERY);
        allow_flagging = (Boolean) prop.get(ALLOW_FLAGGING);
        show_question_timer = (Boolean) prop.get(SHOW_QUESTION_TIMER);
        show_test_timer = (Boolean) prop.get(SHOW_TEST_TIMER);
        // The stored value must be decoded as an Integer; a number decoded as any other Number
        // type, such as a Double, fails the cast.
        test_time_limit = (Integer) prop.get(TEST_TIME_LIMIT);
        show_right_answer = (Boolean) prop.get(SHOW_RIGHT_ANSWER);
        let_user_modify_answer = (Boolean) prop.get(LET_USER_MODIFY_ANSWER);
        show_times_in_test_results = (Boolean) prop.get(SHOW_TIMES_IN_TEST_RESULTS);
    }

    public String getTest_type() {
        return test_type;
    }

    public void setTest_type(String test_type) {
        this.test_type = test_type;
    }

    public String getTest_description() {
        return test_description;
    }

    public void setTest_description(String test_description) {
        this.test_description = test_description;
    }

    /**
     * Null when the property is absent; DEFAULT_VALUE_SHOW_QUESTION_ID is the matching fallback.
     */
    public Boolean getShow_question_ID() {
        return show_question_ID;
    }

    public void setShow_question_ID(Boolean show_question_ID) {
        this.show_question_ID = show_question_ID;
    }

    public Boolean getAllow_query() {
        return allow_query;
    }

    public void setAllow_query(Boolean allow_query) {
        this.allow_query = allow_query;
    }

    public Boolean getAllow_flagging() {
        return allow_flagging;
    }

    public void setAllow_flagging(Boolean allow_flagging) {
        this.allow_flagging = allow_flagging;
    }

    public Boolean getShow_question_timer() {
        return show_question_timer;
    }

    public void setShow_question_timer(Boolean show_question_timer) {
        this.show_question_timer = show_question_timer;
    }

    public Boolean getShow_test_timer() {
        return show_test_timer;
    }

    public void setShow_test_timer(Boolean show_test_timer) {
        this.show_test_timer = show_test_timer;
    }

    /**
     * Returns null when the key was absent, and unboxing that null into an int throws
     * NullPointerException; unlike the superclass total question count, no 0 fallback is applied.
     */
    public Integer getTest_time_limit() {
        return test_time_limit;
    }

    public void setTest_time_limit(Integer test_time_limit) {
        this.test_time_limit = test_time_limit;
    }

    public Boolean getShow_right_answer() {
        return show_right_answer;
    }

    public void setShow_right_answer(Boolean show_right_answer) {
        this.show_right_answer = show_right_answer;
    }

    public Boolean getLet_user_modify_answer() {
        return let_user_modify_answer;
    }

    public void setLet_user_modify_answer(Boolean let_user_modify_answer) {
        this.let_user_modify_answer = let_user_modify_answer;
    }

    public Boolean getShow_times_in_test_results() {
        return show_times_in_test_results;
    }

    /**
     * Changes only this object in memory; no method here saves it back to the document.
     */
    public void setShow_times_in_test_results(Boolean show_times_in_test_results) {
        this.show_times_in_test_results = show_times_in_test_results;
    }
}
