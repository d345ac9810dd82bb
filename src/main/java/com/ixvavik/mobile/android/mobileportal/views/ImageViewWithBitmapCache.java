package com.ixvavik.mobile.android.mobileportal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps the bitmap it shows, so a tap on the image can hand that bitmap on (for
 * example to the zoomed image screen).
 */
public class ImageViewWithBitmapCache extends ImageView {

    private Bitmap mCachedBitmap;

    public ImageViewWithBitmapCache(Context context) {
        super(context);
    }

    public ImageViewWithBitmapCache(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap and keeps it for {@link #getCachedBitmap()}.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        mCachedBitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * @return the bitmap last shown through setImageBitmap, or else the bitmap of the current
     * bitmap drawable; null when the view shows no bitmap.
     */
    public Bitmap getCachedBitmap() {
        if (mCachedBitmap == null) {
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return mCachedBitmap;
    }
}
