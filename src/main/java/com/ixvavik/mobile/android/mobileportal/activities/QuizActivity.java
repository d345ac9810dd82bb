/*
 * Shows the quiz layout and locks the screen to portrait unless the device is a tablet. Each time
 * it resumes it marks a quiz as in progress in the shared model, and it clears that flag when
 * destroyed.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.ixvavik.mobile.android.mobileportal.Config;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

public class QuizActivity extends IxvaVikActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Config.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_quiz);
	}
	
	@Override
	protected void onDestroy() {
		IxvaVikApplication.getModel().setQuizInProgress(false);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		IxvaVikApplication.getModel().setQuizInProgress(true);
		super.onResume();
	}

}
