package com.ixvavik.mobile.android.mobileportal.login;

/**
 * Public interface defining the contract for generic
 * presenter functions.
 *
 * This interface allows LoginAct to work with any implementing class rather than being tied to a
 * concrete implemented class for the presenter. This means that the presenter
 * implementing this interface can be modified/torn out/replace by another presenter
 * implementing this without need of changing the LoginAct at all. It is better to
 * use interfaces rather than abstract classes, as these can only be extended once.
 *
 *
 * @brief Interface defining the contract for generic presenters for
 * fragments and activities.
 *
 */
public interface LoginPresenter
{
	/**
	 * Method for validating login credentials entered by user.
	 * 
	 * @param aUsername String containing the username entered by user.
	 * @param aPassword String containing the password entered by user.
	 * @param aURL		String containing the URL of the database.
	 * 
	 */
	public void validateCredentials(
			String aUsername, 
			String aPassword, 
			String aURL);
	
	/**
	 * Public method called by activity, basically
	 * to tell the presenter to go and clean up
	 */
	public void cleanUpDownloads();
	
}
