/*
 * Carries the options for setting up a quiz: title, description, question limit, question types,
 * node, completion flag and test type. Constructor values cannot change afterwards, apart from the
 * question limit. The node-related flag and the test configuration are set only through their
 * setters and default to false and null.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

public class QuizSetupData {

    private PortalItemResourceNode mTestConfig;
    private String mTestConfigurationID;

    private String mTitle;
    private String mDescription;
    /**
     * Boxed, so the constructor may leave it null, while setMaxQuestionCount always stores a
     * non-null value.
     */
    private Integer mMaxQuestionCount;
    private String[] mQuestionTypes;
    private String mNode;
    private boolean mCompletedTest;
    private String mTest_type;
    private boolean mNodeRelatedTests;


    public QuizSetupData(String title, String description, Integer maxQuestionCount, String[] types, String node, boolean isTestCompleted,String test_type) {
        mMaxQuestionCount = maxQuestionCount;
        mQuestionTypes = types;
        mTitle = title;
        mDescription = description;
        mNode = node;
        mCompletedTest = isTestCompleted;
        mTest_type = test_type;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getMaxQuestionCount() {
        return mMaxQuestionCount;
    }

    public String[] getQuestionTypes() {
        return mQuestionTypes;
    }

    public void setMaxQuestionCount(int question_count_requested) {
        mMaxQuestionCount = question_count_requested;
    }


    public String getNode() {
        return mNode;
    }

    public boolean isCompletedTest() {
        return mCompletedTest;
    }

    public String getTestType() { return mTest_type; }

    public boolean isNodeRelatedTests() {
        return mNodeRelatedTests;
    }

    public void setNodeRelatedTests(boolean nodeRelatedTests) {
        mNodeRelatedTests = nodeRelatedTests;
    }

    public PortalItemResourceNode getTestConfig() {
        return mTestConfig;
    }

    public void setTestConfig(PortalItemResourceNode testConfig) {
        mTestConfig = testConfig;
    }

    /**
     * A non-static inner class, so each TestHistory is created through an enclosing QuizSetupData
     * instance; its three strings are set once in the constructor.
     */
    public class TestHistory {
        private String mTestName;
        private String mStarted;
        private String mScore;

        public TestHistory(String testName, String started, String score) {
            mTestName = testName;
            mStarted = started;
            mScore = score;
        }

        public String getTestName() {
            return mTestName;
        }

        public String getStarted() {
            return mStarted;
        }

        public String getScore() {
            return mScore;
        }
    }

}
