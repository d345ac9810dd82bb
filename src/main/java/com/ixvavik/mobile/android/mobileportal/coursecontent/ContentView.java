package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;

import java.util.List;

/**
 * Public interface of the view showing the course content (master) list, so that the presenter
 * does not depend on the fragment that implements it.
 *
 * @brief Public interface view for the course content list
 */
public interface ContentView
{
	/**
	 * Shows the progress indicator while a list is being built.
	 */
	public void showProgress();

	/**
	 * Hides the progress indicator once a list has been built.
	 */
	public void hideProgress();

	/**
	 * Shows a newly built list, replacing the adapter.
	 *
	 * @param itemList the items of the list.
	 */
	public void displayList(List<MenuListItem> itemList);

	/**
	 * Updates the shown list with a refreshed one.
	 *
	 * @param menuListItems the items of the list.
	 */
	public void updateList(List<MenuListItem> menuListItems);

	/**
	 * Called when no list could be built.
	 */
	public void listEmpty();
}
