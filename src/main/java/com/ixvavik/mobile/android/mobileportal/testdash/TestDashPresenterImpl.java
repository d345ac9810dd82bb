package com.ixvavik.mobile.android.mobileportal.testdash;

import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor;

import java.util.List;

/**
 * Implementation of TestDashPresenter: asks the interactor for the dashboard data of a node and
 * passes the result to the view, showing progress meanwhile.
 */
public class TestDashPresenterImpl implements
        TestDashPresenter,
        OnDataFetchedListener
{
    /* Interactor instance to implement Model View Presenter framework */
    TestDashInteractor testDashInteractor;

    /* instance of view to implement model view presenter framework */
    private TestDashView testDashView;

    public TestDashPresenterImpl(TestDashView testDashView, TestDashInteractor testDashInteractor) {
        this.testDashView = testDashView;
        this.testDashInteractor = testDashInteractor;
    }

    /**
     * Called by the view to load the dashboard data of a structural node.
     *
     * @param structuralNodeId id of the structural node.
     */
    @Override
    public void fetchData(String structuralNodeId) {
        testDashView.showProgress();
        testDashInteractor.fetchTestData(structuralNodeId, this);
    }

    /**
     * Implementation of OnDataFetchedListener, called by the interactor with the data.
     */
    @Override
    public void onDataFetched(List<FragmentTestDashboard.TestData> testData) {
        testDashView.hideProgress();
        testDashView.testDataFetched(testData);
    }
}
