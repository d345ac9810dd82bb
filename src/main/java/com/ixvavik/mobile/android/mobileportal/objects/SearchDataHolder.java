/*
 * Holds a display title and an ID for a search entry, built directly or from a portal node, and
 * sorts entries by title.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

public class SearchDataHolder implements Comparable<SearchDataHolder>{

    private String mTitle;
    private String mID;

    public SearchDataHolder(String title, String id) {
        mTitle = title;
        mID = id;
    }

    public SearchDataHolder(PortalItemBaseNode portalItemBaseNode) {
        // A null or empty short description leaves just the title; otherwise the two are joined,
        // e.g. "ABC" and "Intro" give "ABC - Intro".
        if (portalItemBaseNode.getShort_description() == null || portalItemBaseNode.getShort_description().equals("")) {
            mTitle = portalItemBaseNode.getTitle();
        } else {
            mTitle = portalItemBaseNode.getShort_description() + " - " + portalItemBaseNode.getTitle();
        }
        mID = portalItemBaseNode.getId();
    }

    public String getID() {
        return mID;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return this.mTitle;
    }

    @Override
    public int compareTo(SearchDataHolder compareSearchDataHolder) {
        // Plain case-sensitive String ordering, so titles starting with a capital letter sort
        // before lowercase ones.
        return mTitle.compareTo(compareSearchDataHolder.getTitle());
    }
}
