package com.ixvavik.mobile.android.mobileportal.interactors;

import com.ixvavik.mobile.android.mobileportal.login.OnLoginFinishedListener;

/**
 * Logs a user in and tidies up unfinished downloads.
 */
public interface LoginInteractor {

  /**
   * Checks the credentials (online against the server, offline against the saved ones) and
   * reports the result to the listener.
   *
   * @param username the user name
   * @param password the password
   * @param url      the address of the user's details on the server
   * @param listener receives the result
   */
  void login(String username, String password, String url, OnLoginFinishedListener listener);

  /**
   * Removes the files and records of downloads that did not finish.
   */
  void cleanUpDownloads();
}
