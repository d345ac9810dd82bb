package com.ixvavik.mobile.android.mobileportal.login;

import com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor;

/**
 * Implementation for LoginPresenter.
 * 
 * LoginPresenterImpl is the only object that should be instantiated (for the login architecture)
 * - The LoginPresenterImpl coordinates the login flow.
 * 
 * 
 * @class LoginPresenterImpl
 * @ingroup Presenters
 */
public class LoginPresenterImpl implements
	LoginPresenter,
	OnLoginFinishedListener
{
	/* Interactor instance to implement Model View Presenter framework */
	LoginInteractor loginInteractor;
	
	/* instance of view to implement model view presenter framework */	
	private LoginView loginView;

	public LoginPresenterImpl(LoginView loginView, LoginInteractor loginInteractor) {
		this.loginView = loginView;
		this.loginInteractor = loginInteractor;
	}
	/**
	 * Called by loginView with user entered credentials
	 * for validation.
	 * 
	 * @param aUsername String username.
	 * @param aPassword String password.
	 * @param aURL		String containing the database URL.
	 * 
	 */
	public void validateCredentials(	String aUsername, String aPassword, String aURL) {
		loginView.showProgress();
		loginInteractor.login(aUsername, aPassword, aURL, this);
	}

	public void cleanUpDownloads() {
		loginInteractor.cleanUpDownloads();
	}

	/**
	 * Implementation for OnLoginFinishedListenerInterface. Interface is
	 * internal to the login architecture and is thus implemented by
	 * the presenter. Because of this, it is ok if the following functions are
	 * public. 
	 */
	@Override
	public void onServerError() {
		loginView.showServerError();
		loginView.hideProgress();
	}

	@Override
	public void onCredentialError() {
		loginView.showWrongCredential();
		loginView.hideProgress();
	}

	@Override
	public void onMissingDataError() {
		loginView.showMissingData();
		loginView.hideProgress();
	}

	@Override
	public void onNoSittingError() {
		loginView.showNoSitting();
		loginView.hideProgress();
	}

	@Override
	public void onNoConnectionError() {
		loginView.showNoConnection();
		loginView.hideProgress();
	}

	@Override
	public void onNoSittingOffline() {
		loginView.showNoSittingOffline();
		loginView.hideProgress();
	}

	@Override
	public void onSuccess() {
		loginView.hideProgress();
		loginView.navigateToPortalSelection();

	}

	@Override
	public void onNoLiveAccess() {
		loginView.hideProgress();
		loginView.showNoLiveAccess();
	}
}
