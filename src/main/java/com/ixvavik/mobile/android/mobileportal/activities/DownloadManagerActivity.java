/*
 * Hosts the download manager layout with a title from resources. It implements the fragment's
 * TitleChangeListener, so the fragment can set any action bar title through changeTitle.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.os.Bundle;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager;

public class DownloadManagerActivity extends IxvaVikActivity implements FragmentDownloadManager.TitleChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		
        getSupportActionBar().setTitle(R.string.appmenu_dm);
	}

	@Override
	public void changeTitle(String titleText)
	{
		getSupportActionBar().setTitle(titleText);
	}


	
	
}
