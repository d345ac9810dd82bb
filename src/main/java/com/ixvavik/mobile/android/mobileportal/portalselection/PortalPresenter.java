package com.ixvavik.mobile.android.mobileportal.portalselection;

/**
 * Presenter of the course (sitting) selection screen.
 */
public interface PortalPresenter {

    /**
     * Loads the user's sittings and delivers them to the view.
     *
     * @param username the user whose sittings are shown
     */
    void fetchSittings(String username);
}
