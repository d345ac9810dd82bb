package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;

import java.util.List;

/**
 * Interface used by the content interactor to hand the built lists to the presenter. It is
 * internal to the course content classes.
 *
 * @brief Interface of the results of the content interactor
 */
public interface OnListBuiltListener
{
	/**
	 * Called with the list built by ContentInteractor.refreshList.
	 */
	public void onRefreshSuccess(List<MenuListItem> menuListItems);

	/**
	 * Called with the list built by ContentInteractor.buildList.
	 */
	public void onBuildSuccess(List<MenuListItem> menuListItems);

	/**
	 * Called when no list could be built.
	 */
	public void onEmpty();
}
