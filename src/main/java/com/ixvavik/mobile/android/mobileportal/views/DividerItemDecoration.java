/*
 * Draws the theme's list divider after each row of a RecyclerView and reserves space for it.
 * getItemOffsets adds a gap at the bottom of a row, or at its right edge when horizontal, equal to
 * the divider's intrinsic size. onDraw paints the drawable into that gap. Both consult hasDivider,
 * so the two stay in step. A theme without listDivider gives a null drawable, and then nothing is
 * drawn and no gap is added.
 */
package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the rows of a RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Rows laid out side by side.
     */
    public static final int HORIZONTAL = 0;

    /**
     * Rows laid out one below the other.
     */
    public static final int VERTICAL = 1;

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    private int mOrientation;
    private boolean mShowLastDivider;

    /**
     * @param context         a themed context
     * @param orientation     {@link #VERTICAL} or {@link #HORIZONTAL}
     * @param showLastDivider true to draw a divider after the last row too
     */
    public DividerItemDecoration(Context context, int orientation, boolean showLastDivider) {
        // Index 0 of the TypedArray matches ATTRS[0], the listDivider of the context's theme;
        // recycle returns the array once the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        mOrientation = orientation;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        if (mOrientation == VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * The divider spans the list width inside its horizontal padding.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY makes dividers follow rows that are being moved, for example by
            // item animations. Bottom 200, margin 4 and translationY 10.4 give top 214; a 2 px
            // divider then ends at 216.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical along x: the divider spans the height inside the vertical padding and
     * starts after the child's right margin.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || !hasDivider(parent, view)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        if (mShowLastDivider) {
            return true;
        }
        // Without showLastDivider, only rows before the last adapter position get a divider. With
        // 5 items, positions 0 to 3 give true and position 4 gives false. A row with no adapter
        // position, or a list with no adapter, still gets one.
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        return adapter == null || position == RecyclerView.NO_POSITION || position < adapter.getItemCount() - 1;
    }
}
