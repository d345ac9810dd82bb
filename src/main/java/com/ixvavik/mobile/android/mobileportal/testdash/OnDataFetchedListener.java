package com.ixvavik.mobile.android.mobileportal.testdash;

import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;

import java.util.List;

/**
 * Callback from the test dashboard interactor to the presenter. Internal to the test dashboard
 * classes (same role as login.OnLoginFinishedListener).
 */
public interface OnDataFetchedListener {

    /**
     * Called on the main thread once the interactor has built the dashboard data.
     *
     * @param testData one entry per test type.
     */
    public void onDataFetched(List<FragmentTestDashboard.TestData> testData);
}
