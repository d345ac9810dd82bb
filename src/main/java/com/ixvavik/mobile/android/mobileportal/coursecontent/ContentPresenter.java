package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

/**
 * Public interface defining the contract of the presenter of the course content (master) list.
 *
 * It allows FragmentMasterList to work with any implementing class rather than being tied to a
 * concrete presenter.
 *
 * @brief Interface of the presenter of the course content list
 */
public interface ContentPresenter
{
	/**
	 * Rebuilds the list around a node: the tapped item, or else the node with the given id, or
	 * else the top level menus.
	 *
	 * @param sitting      the selected sitting.
	 * @param selectedItem the tapped item, or null.
	 * @param courseName   the name of the course shown as the list title.
	 * @param isTwoScreen  true in the two-pane layout, where resource rows are left out.
	 * @param startNodeId  id of the node to show when no item was tapped, or null.
	 */
	public void refreshList(Sitting sitting, MenuListItem selectedItem, String courseName, boolean isTwoScreen, String startNodeId);

	/**
	 * Builds the list of the top level menus of the course.
	 *
	 * @param sitting     the selected sitting.
	 * @param rootNodeId  id of the node representing the course.
	 * @param courseName  the name of the course shown as the list title.
	 * @param isTwoScreen true in the two-pane layout.
	 */
	public void buildList(Sitting sitting, String rootNodeId, String courseName, boolean isTwoScreen);
}
