/*
 * Callbacks a screen implements to receive sitting lists, show or hide progress, move to course
 * content and update the row of one sitting.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.List;

public interface PortalView {

    public abstract void deliveredSittings(List<Sitting> sittings);

    public abstract void showProgress();

    public abstract void hideProgress();

    public abstract void navigateToCourseContent();

    public abstract void onSittingLoaded(int position);

    public abstract void onSittingProgress(final Sitting sitting, int position);

}
