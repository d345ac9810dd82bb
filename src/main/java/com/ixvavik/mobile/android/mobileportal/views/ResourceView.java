package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

/**
 * Root view of R.layout.layout_download_list_item: one row of a non-inline resource (title,
 * last-viewed text, download and play buttons). The row keeps the resource it shows and that
 * resource's type.
 */
public class ResourceView extends LinearLayout {

    private String mResourceType;
    private PortalItemResourceNode mResource;

    public ResourceView(Context context) {
        super(context);
    }

    public ResourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param resourceType the resource type of the row, e.g. "pdf" or "recording".
     */
    public void setResourceType(String resourceType) {
        mResourceType = resourceType;
    }

    /**
     * @param resource the resource shown in the row.
     */
    public void setPortalItemResourceDownloadable(PortalItemResourceNode resource) {
        mResource = resource;
    }
}
