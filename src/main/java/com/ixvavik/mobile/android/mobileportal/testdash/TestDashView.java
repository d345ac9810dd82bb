package com.ixvavik.mobile.android.mobileportal.testdash;

import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;

import java.util.List;

/**
 * View side of the test dashboard, implemented by FragmentTestDashboard and driven by the
 * presenter (same role as login.LoginView).
 */
public interface TestDashView {

    /**
     * Delivers the fetched dashboard data, one entry per test type.
     *
     * @param testData the data to show.
     */
    public void testDataFetched(List<FragmentTestDashboard.TestData> testData);

    /**
     * Shows the progress indicator while the data loads.
     */
    public void showProgress();

    /**
     * Hides the progress indicator.
     */
    public void hideProgress();
}
