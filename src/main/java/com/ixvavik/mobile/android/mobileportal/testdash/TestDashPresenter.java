package com.ixvavik.mobile.android.mobileportal.testdash;

/**
 * Contract of the test dashboard presenter, so FragmentTestDashboard works with any presenter
 * rather than a concrete class (same role as login.LoginPresenter).
 */
public interface TestDashPresenter {

    /**
     * Loads the dashboard data (one entry per test type) for a structural node and hands it to the
     * view when it is ready.
     *
     * @param structuralNodeId id of the structural node whose tests are shown.
     */
    public void fetchData(String structuralNodeId);
}
