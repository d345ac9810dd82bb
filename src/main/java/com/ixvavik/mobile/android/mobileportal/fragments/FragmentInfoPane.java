/*
 * One help page showing a body text, an optional title and an optional image. newInstance sets the
 * three fields directly, and onCreateView binds them to the views. All three are written to the
 * saved state and read back from it.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvavik.mobile.android.mobileportal.R;

/**
 * A single page in the view pager of the info dialog.
 */
public final class FragmentInfoPane extends Fragment {
	private static final String KEY_CONTENT = "FragmentInfoPane:Content";
	private static final String KEY_TITLE = "FragmentInfoPane:Title";
	private static final String KEY_DRAWABLE = "FragmentInfoPane:Drawable";
	
	/**
	 * Placeholder values shown if a pane is created without newInstance.
	 */
	private String mContent = "???";
    private String mTitle = "***";

    /**
     * -1 means no image is set, so the ImageView keeps whatever the layout gives it.
     */
    private int mDrawable = -1;
	
	public static FragmentInfoPane newInstance(String content, String title, int drawableResource) {
		FragmentInfoPane fragment = new FragmentInfoPane();
		fragment.mContent = content;
        fragment.mTitle = title;
        fragment.mDrawable = drawableResource;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, restores the body, title and image saved by onSaveInstanceState in
		// place of the placeholders.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			mTitle = savedInstanceState.getString(KEY_TITLE);
			mDrawable = savedInstanceState.getInt(KEY_DRAWABLE, -1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_info_page_item, null);

		TextView text = (TextView) view.findViewById(R.id.info_body);
        TextView title = (TextView) view.findViewById(R.id.info_title);

		text.setText(mContent);
        title.setText(mTitle);

        // A null title, as on the first help page, hides the title view.
        if(mTitle == null) {
            title.setVisibility(View.GONE);

        }
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(mTitle);
        }

        if(mDrawable != -1) {
            ImageView image = (ImageView) view.findViewById(R.id.info_image);
            image.setImageResource(mDrawable);
        }

		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
		outState.putString(KEY_TITLE, mTitle);
		outState.putInt(KEY_DRAWABLE, mDrawable);
	}
}
