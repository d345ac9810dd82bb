package com.ixvavik.mobile.android.mobileportal.coursecontent;

import com.ixvavik.mobile.android.mobileportal.interactors.ContentInteractor;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.List;

/**
 * Implementation of ContentPresenter: asks the content interactor to build the master list in
 * the background and hands the result to the view, showing progress meanwhile.
 *
 * @class ContentPresenterImpl
 * @ingroup Presenters
 */
public class ContentPresenterImpl implements
	ContentPresenter,
	OnListBuiltListener
{
	/* Interactor instance to implement Model View Presenter framework */
	ContentInteractor contentInteractor;

	/* instance of view to implement model view presenter framework */
	private ContentView contentView;

	public ContentPresenterImpl(ContentView contentView, ContentInteractor contentInteractor) {
		this.contentView = contentView;
		this.contentInteractor = contentInteractor;
	}

	/**
	 * Called by the view to rebuild the list around a node.
	 */
	@Override
	public void refreshList(Sitting sitting, MenuListItem selectedItem, String courseName, boolean isTwoScreen, String startNodeId) {
		contentView.showProgress();
		contentInteractor.refreshList(sitting, selectedItem, this, courseName, isTwoScreen, startNodeId);
	}

	/**
	 * Called by the view to build the list of the top level menus.
	 */
	@Override
	public void buildList(Sitting sitting, String rootNodeId, String courseName, boolean isTwoScreen) {
		contentView.showProgress();
		contentInteractor.buildList(sitting, rootNodeId, this, courseName, isTwoScreen);
	}

	/**
	 * Implementation of OnListBuiltListener, called by the interactor.
	 */
	@Override
	public void onRefreshSuccess(List<MenuListItem> menuListItems) {
		contentView.updateList(menuListItems);
		contentView.hideProgress();
	}

	@Override
	public void onBuildSuccess(List<MenuListItem> menuListItems) {
		contentView.displayList(menuListItems);
		contentView.hideProgress();
	}

	@Override
	public void onEmpty() {
		contentView.listEmpty();
		contentView.hideProgress();
	}
}
