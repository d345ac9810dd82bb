package com.ixvavik.mobile.android.mobileportal.testdash;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.interactors.TestDashInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the test dashboard: injects FragmentTestDashboard and provides its presenter,
 * built from the dashboard view given here and the TestDashInteractor of the application graph.
 */
@Module(injects = FragmentTestDashboard.class, addsTo = ApplicationModule.class)
public class TestDashModule {
    private TestDashView view;

    public TestDashModule(TestDashView view) {
        this.view = view;
    }

    /**
     * Provides the dashboard presenter.
     *
     * @param interactor the interactor that reads the dashboard data.
     * @return a new presenter for the view of this module.
     */
    @Provides
    public TestDashPresenter providesTestDashPresenter(TestDashInteractor interactor) {
        return new TestDashPresenterImpl(view, interactor);
    }
}
