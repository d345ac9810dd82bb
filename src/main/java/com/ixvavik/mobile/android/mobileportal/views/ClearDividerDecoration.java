package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a clear (undrawn) gap between the rows of a RecyclerView.
 */
public class ClearDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Rows laid out side by side.
     */
    public static final int HORIZONTAL = 0;

    /**
     * Rows laid out one below the other.
     */
    public static final int VERTICAL = 1;

    /**
     * Size of the gap in dp.
     */
    private static final int GAP_DP = 8;

    private int mGap;
    private int mOrientation;

    /**
     * @param context     any context
     * @param orientation {@link #VERTICAL} or {@link #HORIZONTAL}
     */
    public ClearDividerDecoration(Context context, int orientation) {
        mGap = Math.round(GAP_DP * context.getResources().getDisplayMetrics().density);
        mOrientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL) {
            outRect.set(0, mGap, 0, 0);
        } else {
            outRect.set(mGap, 0, 0, 0);
        }
    }
}
