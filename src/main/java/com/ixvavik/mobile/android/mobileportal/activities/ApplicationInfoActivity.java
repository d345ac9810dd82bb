/*
 * Shows the app's version name and build code, the model's person ID and username, the selected
 * sitting's database name, the OS release, the device model, the last replication time and a live
 * online or offline line. onCreate fills every view once. The inner receiver is registered in
 * onResume and unregistered in onPause, and it rewrites only the network status line when a
 * connectivity broadcast arrives while the screen is in front.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;

/**
 * This shows information about the application including version
 * numbers of itself and the operating system it is running on.
 */
public class ApplicationInfoActivity extends IxvaVikActivity {

	/**
	 * Created once in onCreate and reused on each resume; the register in onResume and unregister
	 * in onPause pair keeps it registered at most once.
	 */
	private NetworkChangeReceiver mNetworkChangeReceiver;
    private TextView mNetworkStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_app_info);
		
        getSupportActionBar().setTitle(R.string.app_info_title);
        
        mNetworkChangeReceiver = new NetworkChangeReceiver();
		
		PackageInfo pkgInfo;
		PackageManager manager = getPackageManager();

		try {
			// Flags 0 asks for no extra package details. If the app's own package cannot be found,
			// pkgInfo stays null and the version and build views keep their layout text.
			pkgInfo = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			pkgInfo = null;
			e.printStackTrace();
		}

		TextView aboutVersion = (TextView)findViewById(R.id.about_version);
		TextView aboutUsername = (TextView)findViewById(R.id.about_username);
		TextView aboutLoggedInAs = (TextView)findViewById(R.id.about_logged_in_as);
		TextView aboutPortal = (TextView)findViewById(R.id.about_portal_and_database_name);
		TextView aboutLastSync = (TextView)findViewById(R.id.about_last_sync_date);
		TextView aboutAndroidVersion = (TextView)findViewById(R.id.about_os_version);
		TextView aboutDeviceName = (TextView)findViewById(R.id.about_device_name);
		TextView aboutBuild = (TextView)findViewById(R.id.about_build);
		mNetworkStatus = (TextView)findViewById(R.id.about_network_status);
		
		if (pkgInfo != null) {
			aboutVersion.setText(pkgInfo.versionName);
			aboutBuild.setText(String.valueOf(pkgInfo.versionCode));
		}

		// A sitting must already be selected before this screen opens, since its database name is
		// read with no check.
		Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();

		// A null person ID is shown as an empty string.
		aboutLoggedInAs.setText(IxvaVikApplication.getModel().getPersonID() == null ? "" : IxvaVikApplication.getModel().getPersonID());
		aboutUsername.setText(IxvaVikApplication.getModel().getUsername());
		aboutPortal.setText(sitting.getDatabaseName());
		aboutAndroidVersion.setText(Build.VERSION.RELEASE);
		aboutDeviceName.setText(Build.MODEL);
		
		// The null default means no replication has been recorded; the last sync view then keeps
		// its layout text.
		String compTime = PreferenceUtils.loadString(this, "REPLICATION_COMPLETE_TIME", null);
		if(compTime != null){
			aboutLastSync.setText(Utils.getNiceDateString(compTime));
		}
		
		// The first status is set here because the receiver only runs between onResume and
		// onPause.
		if (Utils.isOnline(this)) {
	        mNetworkStatus.setText(R.string.network_status_online);
	    } else {
	        mNetworkStatus.setText(R.string.network_status_offline);
	    }
	}
	
    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must pair with the register in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mNetworkChangeReceiver);
    }
    
    /**
     * Non-static inner class, so it can write the enclosing activity's mNetworkStatus.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Re-checks connectivity itself instead of reading the broadcast's extras.
        	if (Utils.isOnline(getApplicationContext())) {
        		mNetworkStatus.setText(R.string.network_status_online);
            } else {
            	mNetworkStatus.setText(R.string.network_status_offline);
            }
        }        
    }
}
