package com.ixvavik.mobile.android.mobileportal.objects;

/**
 * One entry of the app menu list.
 *
 */
public class AppListItem {

    private String mItemName;

    public AppListItem(String itemName) {
        mItemName = itemName;
    }

    public String getItemName() {
        return mItemName;
    }
}
