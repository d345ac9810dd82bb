/*
 * A node in a scorecard tree that pairs a dataset key with its Progress and links to a parent and
 * to the child scorecards ScorecardTree attaches.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.List;

public class Scorecard {

    /**
     * Stays null until setChildScorecard is called; hasChildren treats a null list and an empty
     * one alike.
     */
    private List<Scorecard> mChildScorecard;
    private String mDatasetKey;

    /**
     * Null unless setParent is called, as for the roots that ScorecardTree builds.
     */
    private Scorecard mParent;

    private Progress mProgress;

    public Scorecard(String datasetKey, Progress progress) {
        mDatasetKey = datasetKey;
        mProgress = progress;
    }

    public String getDatasetKey() {
        return mDatasetKey;
    }

    public void setDatasetKey(String datasetKey) {
        mDatasetKey = datasetKey;
    }

    public List<Scorecard> getChildScorecard() {
        return mChildScorecard;
    }

    public void setChildScorecard(List<Scorecard> childScorecard) {
        mChildScorecard = childScorecard;
    }

    public Progress getProgress() {
        return mProgress;
    }

    public void setProgress(Progress progress) {
        mProgress = progress;
    }

    public boolean hasChildren() {
        return mChildScorecard != null && mChildScorecard.size() > 0;
    }

    public Scorecard getParent() {
        return mParent;
    }

    public void setParent(Scorecard parent) {
        mParent = parent;
    }
}
