/*
 * Single callback signalling that menu node data changed, with no details.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

public interface MenuNodeChangedListener {
    public void menuNodeChanged();
}
