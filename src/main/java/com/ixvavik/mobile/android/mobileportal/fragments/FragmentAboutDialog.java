/*
 * Shows a dialog without a title bar listing the app version, the signed-in user, the selected
 * database name, the last replication time, and the device's OS version and model. onCreateView
 * reads all values once, from the package manager, the shared model, preferences and Build. The
 * instance is retained across configuration changes, and onDestroyView keeps the shown dialog from
 * being dismissed at that point.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;

/**
 * Dialog showing information about the app version, the user, the database and the device.
 * 
 */
public class FragmentAboutDialog extends DialogFragment {

	/**
	 * Constructor required for the call by the framework.
	 */
	public FragmentAboutDialog() {
		// Style 0 removes the framework title bar, and theme 0 keeps the default dialog theme for
		// that style.
		setStyle(STYLE_NO_TITLE, 0);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_dialog, container);
		// Get the package properties:
		PackageInfo pInfo = null;
		// The host activity's package manager is used to look up this app's own package.
		PackageManager packageManager = getActivity().getPackageManager();
		try {
		    // Flags 0 requests only the basic package data. If the name is not found, pInfo stays
		    // null and the version line keeps its layout text.
		    pInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		// References to TextViews:
		TextView about_version = (TextView) view.findViewById(R.id.about_version);
		TextView about_logged_in_as = (TextView) view.findViewById(R.id.about_logged_in_as);
		TextView about_portal_and_database_name = (TextView) view.findViewById(R.id.about_portal_and_database_name);
		TextView about_last_sync_date = (TextView) view.findViewById(R.id.about_last_sync_date);
		TextView about_os_version = (TextView) view.findViewById(R.id.about_os_version);
		TextView about_device_name = (TextView) view.findViewById(R.id.about_device_name);

		// Add version:
		if(pInfo != null) {
			String version = pInfo.versionName;
			about_version.setText("Version: " + version);
		}
		// Get some variables:
		Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
		// Shows the person ID when the model has one, otherwise the username.
		about_logged_in_as.setText("Logged in as: " + (IxvaVikApplication.getModel().getPersonID() == null ? IxvaVikApplication.getModel().getUsername() : IxvaVikApplication.getModel().getPersonID()));
		about_portal_and_database_name.setText("DBName: " + sitting.getDatabaseName());
		about_os_version.setText("OS Version: " + Build.VERSION.RELEASE);
		about_device_name.setText("Device: " + Build.MODEL);

		// Last publish is a bit more tricky:
		String lastPublishDate = PreferenceUtils.loadString(getActivity(),
                "REPLICATION_COMPLETE_TIME",
                null);
		// With no REPLICATION_COMPLETE_TIME stored, the sync line is left as laid out; otherwise
		// Utils.getNiceDateString formats the stored string.
		if(lastPublishDate != null) {
			about_last_sync_date.setText("Last replication date: " + Utils.getNiceDateString(lastPublishDate));
		}
		return view;
	}
    
    /**
     * Opening a dialog using the instance of this class.
     * @return
     */
    public static FragmentAboutDialog newInstance() {
    	return new FragmentAboutDialog();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
