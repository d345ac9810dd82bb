package com.ixvavik.mobile.android.mobileportal.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentInfoPane;

/**
 * The help screen: pages through the app's help pages, one FragmentInfoPane each (body, title
 * and picture), as the info dialog shows them.
 */
public class NeedHelpActivity extends IxvaVikActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_need_help);
		setTitle(R.string.need_help_pm);

		ViewPager viewPager = (ViewPager) findViewById(R.id.need_help_pager);
		viewPager.setAdapter(new HelpPagesAdapter(getSupportFragmentManager()));
	}

	private class HelpPagesAdapter extends FragmentPagerAdapter {

		/**
		 * Each row holds the body text, then the title, of one help page.
		 */
		private final String[][] CONTENT = new String[][]{
				{getString(R.string.help_page_1_body), getString(R.string.help_page_1_title)},
				{getString(R.string.help_page_2_body), getString(R.string.help_page_2_title)},
				{getString(R.string.help_page_3_body), getString(R.string.help_page_3_title)}
		};

		/**
		 * Images are matched to CONTENT rows by index.
		 */
		private final int[] DRAWABLES = new int[]{
				R.drawable.help_screen_1,
				R.drawable.help_screen_2,
				R.drawable.help_screen_3
		};

		public HelpPagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentInfoPane.newInstance(CONTENT[position][0], CONTENT[position][1], DRAWABLES[position]);
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position][1];
		}
	}
}
