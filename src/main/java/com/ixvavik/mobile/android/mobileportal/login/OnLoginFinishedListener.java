package com.ixvavik.mobile.android.mobileportal.login;

/**
 * Interface used by the presenter implementation for the login flow. This interface is
 * private to the login architecture and should never be used anywhere outside the login 
 * classes.
 * 
 * @brief Interface code defining the communication of login errors to the presenter
 */
public interface OnLoginFinishedListener
{
	/**
	 * Method called by the interactor, when the interactor
	 * encounters a server error. 
	 */
	public void onServerError();
	
	/**
	 * Method called by the interactor when
	 * user enters wrong credentials
	 */
	public void onCredentialError();
	
	/**
	 * Method called by the interactor when
	 * user enters empty username or password.
	 */
	public void onMissingDataError();
	
	/**
	 * Method called by the interactor when the user
	 * presses download for a live session, which
	 * no sitting currently is ongoing.
	 */
	public void onNoSittingError();
	
	public void onNoSittingOffline();
	
	/**
	 * Method called by the interactor when there is
	 * no connection
	 */
	public void onNoConnectionError();
	
	/**
	 * Called on login success. Called by the interactor when
	 * there are no errors.
	 */
	public void onSuccess();

	public void onNoLiveAccess();
}
