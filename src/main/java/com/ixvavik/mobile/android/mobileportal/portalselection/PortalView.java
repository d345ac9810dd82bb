/*
 * Callbacks a screen implements to receive sitting lists, show or hide progress, move to course
 * content and update the row of one sitting.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.List;

public interface PortalView {

    void deliveredSittings(List<Sitting> sittings);

    void showProgress();

    void hideProgress();

    void navigateToCourseContent();

    void onSittingLoaded(int position);

    void onSittingProgress(final Sitting sitting, int position);

}
