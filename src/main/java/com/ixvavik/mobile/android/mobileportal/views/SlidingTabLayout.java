package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontally scrolling strip of tabs for a ViewPager: one tab per page, titled with the
 * adapter's page title. The selected tab is underlined with an indicator that follows the pager
 * while it scrolls, and dividers separate the tabs. A TabColorizer gives the indicator, divider
 * and text colour of each tab; the colours are read again whenever the adapter reports a data
 * change, so a page can recolour its tab by changing what the colorizer returns and calling
 * notifyDataSetChanged on the adapter.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the colours of each tab.
     */
    public interface TabColorizer {

        /**
         * @return the colour of the indicator drawn under the tab at position.
         */
        int getIndicatorColor(int position);

        /**
         * @return the colour of the divider drawn after the tab at position.
         */
        int getDividerColor(int position);

        /**
         * @return the colour of the title of the tab at position.
         */
        int getTextColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    private final int mTitleOffset;
    private final TabStrip mTabStrip;

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private TabColorizer mTabColorizer;

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new InternalViewPagerListener();

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mPagerAdapter != null && mTabStrip.getChildCount() != mPagerAdapter.getCount()) {
                populateTabStrip();
            } else {
                updateTabColors();
            }
        }

        @Override
        public void onInvalidated() {
            populateTabStrip();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The strip is as wide as its tabs, so no scroll bar is needed
        setHorizontalScrollBarEnabled(false);
        // The strip always fills the height of this view
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the colorizer that gives the colours of each tab.
     *
     * @param tabColorizer the colorizer; null restores the default colours.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        updateTabColors();
    }

    /**
     * Sets the listener that is told about page changes of the ViewPager. It must be set through
     * this layout, which listens to the pager itself.
     *
     * @param listener the listener, or null.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Binds this strip to a ViewPager and builds one tab per page of its adapter. It may be called
     * again, for example after the adapter changed, to rebuild the tabs.
     *
     * @param viewPager the pager, or null to clear the strip.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterDataSetObserver(mAdapterObserver);
            mPagerAdapter = null;
        }

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalPageChangeListener);
            mPagerAdapter = viewPager.getAdapter();
            if (mPagerAdapter != null) {
                mPagerAdapter.registerDataSetObserver(mAdapterObserver);
            }
        }
        populateTabStrip();
    }

    private void populateTabStrip() {
        mTabStrip.removeAllViews();
        if (mViewPager == null || mPagerAdapter == null) {
            return;
        }

        final OnClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(mPagerAdapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView);
        }
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
        updateTabColors();
        scrollToTab(mViewPager.getCurrentItem(), 0);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Reads the text colour of every tab again and redraws the indicator and dividers.
     */
    private void updateTabColors() {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(mTabColorizer != null ? mTabColorizer.getTextColor(i) : DEFAULT_TEXT_COLOR);
            }
        }
        mTabStrip.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Keep part of the previous tab in view
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Row of tab views that draws the bottom border, the selection indicator and the dividers.
     */
    private class TabStrip extends LinearLayout {
        private static final int BOTTOM_BORDER_THICKNESS_DIPS = 2;
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 6;
        private static final int DIVIDER_THICKNESS_DIPS = 1;
        private static final float DIVIDER_HEIGHT = 0.5f;

        private final int mBottomBorderThickness;
        private final int mSelectedIndicatorThickness;
        private final Paint mBorderPaint = new Paint();
        private final Paint mIndicatorPaint = new Paint();
        private final Paint mDividerPaint = new Paint();

        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);

            final float density = getResources().getDisplayMetrics().density;
            mBottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
            mBorderPaint.setColor(DEFAULT_DIVIDER_COLOR);
            mDividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();
            final int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);

            // The indicator sits under the selected tab and slides towards the next one
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = indicatorColor(mSelectedPosition);

                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    int nextColor = indicatorColor(mSelectedPosition + 1);
                    if (color != nextColor) {
                        color = blendColors(nextColor, color, mSelectionOffset);
                    }
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }

                mIndicatorPaint.setColor(color);
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mIndicatorPaint);
            }

            // Bottom border across the whole strip
            canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBorderPaint);

            // Dividers between the tabs
            int separatorTop = (height - dividerHeightPx) / 2;
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mDividerPaint.setColor(mTabColorizer != null ? mTabColorizer.getDividerColor(i) : DEFAULT_DIVIDER_COLOR);
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, mDividerPaint);
            }
        }

        private int indicatorColor(int position) {
            return mTabColorizer != null ? mTabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        /**
         * Blends color1 and color2 with the given ratio (1.0 gives all color1, 0.0 all color2).
         */
        private int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
