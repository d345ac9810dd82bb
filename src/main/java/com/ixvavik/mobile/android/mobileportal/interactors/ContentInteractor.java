/*
 * Declares the calls that build a sitting's menu item list and hand the result to an
 * OnListBuiltListener.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.coursecontent.OnListBuiltListener;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

public interface ContentInteractor {
    void buildList(Sitting selectedSitting, String currentCategoryId, OnListBuiltListener listener, String courseName, boolean isTwoScreen);

    /**
     * In ContentInteractorImpl, a null selectedItem and a null startNodeId fall back to the
     * top-level categories.
     */
    void refreshList(Sitting selectedSitting, MenuListItem selectedItem, OnListBuiltListener listener, String courseName, boolean isTwoScreen, String startNodeId);
}
