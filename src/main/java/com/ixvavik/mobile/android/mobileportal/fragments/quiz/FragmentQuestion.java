/*
 * Base quiz-question fragment that holds a root view and a question ID; setVisible switches
 * between VISIBLE and GONE, so a hidden question takes no layout space.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import android.view.View;

import androidx.fragment.app.Fragment;

public class FragmentQuestion extends Fragment {
	
	protected View mRootView; 
	protected String mQuestionID;

	public void setVisible(boolean visible) {
		mRootView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setQuestion(Object entryAtIndex) {
		
	}
}
