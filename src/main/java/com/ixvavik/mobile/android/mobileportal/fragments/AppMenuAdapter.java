/*
 * Builds one list row per AppListItem for the app menu, showing only the item's name. getView
 * reuses a recycled row when the list passes one in. It keeps the row's TextView in a ViewHolder
 * stored as the view tag, so the lookup runs once per inflated row rather than on every bind.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.objects.AppListItem;

import java.util.List;

/**
 * An adapter to show the entries of the app menu.
 */
public class AppMenuAdapter extends ArrayAdapter<AppListItem> {

    /**
     * Context given to the constructor; getView asks it for the layout inflater.
     */
    private Context mContext; // activity  this is called from

    /**
     * Construct this object
     *
     * @param context
     * @param resource
     * @param listData
     */
    public AppMenuAdapter(Context context, int resource, List<AppListItem> listData) {
        super(context, resource, listData);
        mContext = context;
    }//end constructor

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AppListItem currentItem = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // A null convertView means there is no recycled row, so a fresh row is inflated and gets a
        // holder. Otherwise the holder attached earlier by this same branch is read back from the
        // tag.
        if (row == null) {
            row = inflater.inflate(R.layout.item_app_menu, null);

            holder = new ViewHolder();
            holder.titleText = (TextView) row.findViewById(R.id.item_name);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }//end if else

        holder.titleText.setText(currentItem.getItemName());


        return row;
    }

    /**
     * Viewholder display
     */
    private class ViewHolder {
        public TextView titleText;
    }//end viewholder
}//end class file
