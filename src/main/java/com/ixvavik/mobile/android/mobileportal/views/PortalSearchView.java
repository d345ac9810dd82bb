package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.core.view.MenuItemCompat;

import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.SearchDataHolder;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.util.ArrayList;
import java.util.List;

/**
 * Search box of the course content screen, used as the action view of the search menu item. It
 * suggests the titles of the course's nodes from Model.getSearchData() as the user types. Each
 * suggestion row carries the matching PortalItemBaseNode as its tag, and a tap on a row goes to
 * the listener given to {@link #setCallbackListener(AdapterView.OnItemClickListener)}.
 */
public class PortalSearchView extends LinearLayout implements MenuItemCompat.OnActionExpandListener {

    private AutoCompleteTextView mAutoCompleteTextView;
    private AdapterView.OnItemClickListener mCallbackListener;

    public PortalSearchView(Context context) {
        this(context, null);
    }

    public PortalSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAutoCompleteTextView = new AutoCompleteTextView(context);
        mAutoCompleteTextView.setSingleLine();
        mAutoCompleteTextView.setThreshold(1);
        mAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mAutoCompleteTextView.setHint(R.string.course_content_search_hint);
        mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if (mCallbackListener != null) {
                    mCallbackListener.onItemClick(adapterView, view, index, id);
                }
            }
        });
        addView(mAutoCompleteTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the text field of this search box.
     */
    public AutoCompleteTextView getAutoCompleteTextView() {
        return mAutoCompleteTextView;
    }

    /**
     * Sets the listener told about a tapped suggestion. The row view passed to it has the node of
     * the suggestion as its tag.
     *
     * @param listener the listener, or null.
     */
    public void setCallbackListener(AdapterView.OnItemClickListener listener) {
        mCallbackListener = listener;
    }

    /**
     * Loads the current search data into the suggestions and focuses the text field.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        List<SearchDataHolder> searchData = IxvaVikApplication.getModel().getSearchData();
        mAutoCompleteTextView.setAdapter(new SearchAdapter(getContext(),
                searchData == null ? new ArrayList<SearchDataHolder>() : new ArrayList<SearchDataHolder>(searchData)));
        mAutoCompleteTextView.requestFocus();
        return true;
    }

    /**
     * Clears the text field when the search item closes.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mAutoCompleteTextView.setText("");
        mAutoCompleteTextView.clearFocus();
        return true;
    }

    /**
     * Suggestion list over the search data; each row is tagged with the node of its entry, read
     * from the selected sitting's database.
     */
    private static class SearchAdapter extends ArrayAdapter<SearchDataHolder> {

        public SearchAdapter(Context context, List<SearchDataHolder> searchData) {
            super(context, android.R.layout.simple_dropdown_item_1line, searchData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
            if (sitting != null) {
                row.setTag(DBUtils.fetchNodeFromDb(getItem(position).getID(), sitting.getDatabaseName()));
            }
            return row;
        }
    }
}
