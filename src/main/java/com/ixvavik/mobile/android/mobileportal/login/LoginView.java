package com.ixvavik.mobile.android.mobileportal.login;

/**
 * Public interface for view defining generic view functions for
 * preventing views from being dependent on the presenter. Also 
 * makes the architecture more modular and can be swapped/torn out
 * by any class implementing this interface without the need of 
 * changing a line of code in this original view.
 * 
 * 
 * 
 * @brief Public interface view for forms and efficient Architecture
 * 	
 *
 */

public interface LoginView
{
	
	/**
	 * Public method to show server error, called on 
	 * server error. 
	 */
	public void showServerError();
	
	/**
	 * Public method for showing wrong password credentials 
	 */
	public void showWrongCredential();
	
	/**
	 * Public method for showing missing credentials from user
	 * such as username and password
	 */
	public void showMissingData();
	
	/**
	 * Public method for handling no connection error from user
	 * side which could be no internet connection
	 */
	public void showNoConnection();
	
	/**
	 * Public method for displaying no sitting error
	 * when user clicks download for a live session which
	 * is not ongoing. 
	 */
	public void showNoSitting();
	
	public void showNoSittingOffline();	
	
	/**
	 * Public method for showing progress to user while
	 * validating credentials
	 */
	public void showProgress();
	
	/**
	 * Public method to hide the progress bar
	 */
	public void hideProgress();

	public void navigateToPortalSelection();

	public void showNoLiveAccess();
}
