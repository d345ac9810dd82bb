/*
 * Dialog that pages through help screens in a ViewPager while setProgress reports the progress of
 * a loading step. The constructor fixes a style without a title bar and retains the instance.
 * newInstance records whether the header and first page are shown, and the name used in the header
 * text. onCreateView builds the header, pager and progress bar. setProgress needs that bar, and
 * updates both the bar and the header text.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Utils;

/**
 * Tutorial screens for first time instructions on the application.
 * 
 */
public class FragmentInfoDialog extends DialogFragment {

	// Whether the title and the first page are shown.
	protected boolean mShowTitle;
	/**
	 * Name substituted into the loading_info string to form the header text.
	 */
	private String mTitle;
	private TextView mTitleView;
	private ProgressBar mProgressBar;
	/**
	 * Most recent header text with the progress appended; it is kept even when no title view
	 * exists.
	 */
	private String mProgressText;
	private String mTitleText;
	
	public static FragmentInfoDialog newInstance(boolean showTitle, String title) {
		FragmentInfoDialog frag = new FragmentInfoDialog();
        frag.setShowTitle(showTitle);
        frag.setTitle(title);
        return frag;
	}
	
	/**
	 * Constructor required for the call by the framework.
	 */
	public FragmentInfoDialog() {
		setStyle(STYLE_NO_TITLE, R.style.fragment_info_dialog);

        setRetainInstance(true);
	}

	/**
	 * Set the title
	 * @param title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * Set whether or not to show the title.
	 * @param show
	 */
	public void setShowTitle(boolean show) {
		mShowTitle = show;
	}

	/**
	 * Set the progress of this dialog
	 * @param progress
	 */
	public void setProgress(int progress){
		mProgressBar.setProgress(progress);
		
		// Add the progress to the title, if it exists.
		mProgressText = mTitleText + ": " + progress + "%";
		if(mTitleView != null) {
			mTitleView.setText(mProgressText);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle inSavedInstanceState) {
		super.onActivityCreated(inSavedInstanceState);
		// Reports the app-loading screen name to tracking once the activity exists.
		Utils.trackWithPortalName(getActivity(), null, getString(R.string.ga_screen_name_app_loading), null);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info_pager, container);
	
		// With the title hidden, the whole header is gone and mTitleView stays null. With the
		// title shown but a null mTitle, the header keeps its layout text.
		if(!mShowTitle) {
			view.findViewById(R.id.info_fragment_title).setVisibility(View.GONE);
		}
		else if(mTitle != null) {
			mTitleView = (TextView) view.findViewById(R.id.title_info);
			mTitleText = String.format(getResources().getString(R.string.loading_info), mTitle);
			mTitleView.setText(mTitleText);
		}
		
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager_info);
		// Uses the child fragment manager, so the pages belong to this dialog rather than to the
		// activity.
		viewPager.setAdapter(new HelpPageAdapter(getChildFragmentManager()));

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		return view;
	}
	
	private class HelpPageAdapter extends FragmentPagerAdapter {
		
        /**
         * Each row holds the body text, then the title. Row 0 has no title and is shown only when
         * mShowTitle is true.
         */
        protected final String[][] CONTENT = new String[][]{
        		{getActivity().getString(R.string.help_page_0_body),	null},
                {getActivity().getString(R.string.help_page_1_body),	getActivity().getString(R.string.help_page_1_title)},
                {getActivity().getString(R.string.help_page_2_body),	getActivity().getString(R.string.help_page_2_title)},
                {getActivity().getString(R.string.help_page_3_body),	getActivity().getString(R.string.help_page_3_title)}
        };
		
        /**
         * Images are matched to CONTENT rows by index.
         */
        protected final int[] DRAWABLES = new int[]{
            	R.drawable.coffee,
            	R.drawable.help_screen_1,
            	R.drawable.help_screen_2,
            	R.drawable.help_screen_3
        	};
        
        private int mCount = CONTENT.length;

        public HelpPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Without a title the first page is skipped.
        	if(!mShowTitle) {
        		// For example, with mShowTitle false, getCount is 3 and positions 0..2 map to rows
        		// 1..3. With it true, 4 pages map to rows 0..3.
        		position ++;
        	}
        	return FragmentInfoPane.newInstance(CONTENT[position % CONTENT.length][0], CONTENT[position % CONTENT.length][1], DRAWABLES[position % CONTENT.length]);
        }

        @Override
        public int getCount() {
            if(mShowTitle) {	
            	return mCount;
            }
            else {
            	return mCount - 1;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Shifted like getItem when the first page is skipped; row 0 yields a null title.
        	return CONTENT[(mShowTitle ? position : position + 1) % CONTENT.length][1];
        }
    }
	
    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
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
