/*
 * Holds one question's answer state within a quiz and converts it to and from a LinkedHashMap. The
 * map constructor reads an entry, and populateHashMap writes it back, adding the answer keys only
 * once answer_time is set. Viewing time accumulates in view_duration, in seconds, through
 * startViewing/stopViewing or through the millisecond-based update and set methods. Instances sort
 * by sort_order.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedHashMap;

public class Question implements Comparable<Question>{

    final static public String KEY_QUESTION_ID = "question_id";
    final static public String KEY_ANSWER_INDEX = "answer_index";
    final static public String KEY_SORT_ORDER = "sort_order";
    final static public String KEY_ANSWER_TIME = "answer_time";
    final static public String KEY_VIEW_DURATION = "view_duration";
    final static public String KEY_START_TIME = "start_time";
    final static public String KEY_ANSWER_RESULT = "answer_result";
    final static public String KEY_ANSWER_FILL = "answer_fill";

    private String question_id;
    /**
     * -1 means no multiple-choice answer has been chosen; Quiz treats -1 together with a null
     * answer_fill as unanswered.
     */
    private int answer_index = -1;
    private String answer_time = null;
    private Boolean answer_result = null;
    private int sort_order;
    private double view_duration;
    private String start_time;
    private String answer_fill; //answer from a fill in the blank question

    // local viewing start time, not included in populateHashMap()
    private double mStartTime;

    public Question(LinkedHashMap<String, Object> hashMap){
        // The id is recorded before any of the casts below run, so a crash report from a malformed
        // entry carries the id being read.
        Crashlytics.setString("Question id", "*"+hashMap.get(KEY_QUESTION_ID)+"*");
        question_id = (String) hashMap.get(KEY_QUESTION_ID);
        // An entry without sort_order yields only the id; every other field keeps its default:
        // sort order 0, answer index -1 and duration 0.
        if (hashMap.containsKey(KEY_SORT_ORDER)) {
            sort_order = (int) hashMap.get(KEY_SORT_ORDER);
            start_time = (String) hashMap.get(KEY_START_TIME);
            if (hashMap.containsKey(KEY_VIEW_DURATION))
                setView_duration(Double.parseDouble(hashMap.get(KEY_VIEW_DURATION) + "")); // the stored number is not always a Double, so it is parsed from its text
            if (hashMap.containsKey(KEY_ANSWER_TIME))
                answer_time = (String) hashMap.get(KEY_ANSWER_TIME);
            if (hashMap.containsKey(KEY_ANSWER_INDEX))
                answer_index = (int) hashMap.get(KEY_ANSWER_INDEX);
            // A key that is present but not Boolean leaves answer_result null; this includes the
            // null that populateHashMap writes for an answer with no result.
            if (hashMap.containsKey(KEY_ANSWER_RESULT)) {
                Object answer = hashMap.get(KEY_ANSWER_RESULT);
                if (answer instanceof Boolean) {
                    answer_result = (Boolean) answer;
                }
            }
            answer_fill = (String) hashMap.get(KEY_ANSWER_FILL);
        }

    }
    public Question(String answer_time, double view_duration, int multiple_choice_answer_index, String start_time, String question_id, int sort_order) {
        this.answer_time = answer_time;
        setView_duration(view_duration);
        answer_index = multiple_choice_answer_index;
        this.start_time = start_time;
        this.question_id = question_id;
        // A negative sort order is ignored, and the field stays 0.
        if (sort_order >= 0) {
            this.sort_order = sort_order;
        }
    }

    public void setAnswer_time(String answer_time) {
        this.answer_time = answer_time;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    /**
     * Builds a new map on each call, with keys in a fixed insertion order.
     */
    public LinkedHashMap<String, Object> populateHashMap() {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();

        linkedHashMap.put(KEY_QUESTION_ID, question_id);
        linkedHashMap.put(KEY_SORT_ORDER, sort_order);
        if (start_time != null) {
            linkedHashMap.put(KEY_START_TIME, start_time);
        }

        // view_duration is always written, even when it is 0.
        linkedHashMap.put(KEY_VIEW_DURATION, view_duration);

        // answer_time marks the question as answered: without it none of the answer keys are
        // written, so a reload from this map keeps answer_index at -1.
        if (answer_time != null) {
            linkedHashMap.put(KEY_ANSWER_TIME, answer_time);
            linkedHashMap.put(KEY_ANSWER_INDEX, answer_index);
            linkedHashMap.put(KEY_ANSWER_RESULT, answer_result);
            linkedHashMap.put(KEY_ANSWER_FILL, answer_fill);
        }

        return linkedHashMap;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public String getAnswer_time() {
        return answer_time;
    }

    public double getView_duration() {
        return  view_duration;
    }

    public void setView_duration(double view_duration) {
        this.view_duration = view_duration;
    }

    public int getMultiple_choice_answer_index() {
        return answer_index;
    }

    public String getAnswer_fill() {
        return answer_fill;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getQuestion_id() {
        return question_id;
    }

    @Override
    public int compareTo(Question other) {
        // Ascending by sort_order: orders 2 and 5 give -3, so 2 sorts first.
        return sort_order - other.getSort_order();
    }

    /**
     * Only a Boolean replaces the result; null or any other type keeps the current value.
     */
    public void setAnswer_result(Object result) {
        if (result instanceof Boolean) {
            answer_result = (Boolean) result;
        }
    }

    public void setAnswer_index(int index) {
        answer_index = index;
    }

    public void setAnswer_fill(String answer) {
        answer_fill = answer;
    }

    public Boolean isAnswer_result() {
        return this.answer_result;
    }

    public void startViewing() {
        // Stores the start in seconds since boot; for example, 1234567 ms becomes 1234.567.
        mStartTime = (double) SystemClock.elapsedRealtime() / 1000.0;
    }

    public void stopViewing() {
        if (mStartTime == 0) {
            view_duration= 0.001;   // viewing was never started; record a minimal duration
        } else {
            // Adds the time since startViewing to any earlier total: a start at 100.0 s and a stop
            // at 103.5 s add 3.5.
            view_duration = view_duration + ((double) SystemClock.elapsedRealtime() / 1000.0 - mStartTime);
        }
    }

    public void updateViewDuration(long value) {
        // Adds milliseconds converted to seconds; for example, 1500 adds 1.5.
        view_duration = view_duration + ((double) value / 1000.0);
    }

    public void setViewDuration(long value) {
        // Replaces the total instead of adding to it; for example, 2500 sets it to 2.5.
        view_duration = ((double) value / 1000.0);
    }




    public Boolean getAnswer_result() {
        return answer_result;
    }
}
