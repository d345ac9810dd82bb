/*
 * Shows the bitmap held by the app model in a zoomable image view, or closes at once when the
 * model holds none.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ZoomedImageActivity extends IxvaVikActivity {
    public static final String KEY_BITMAP_IMAGE = "KEY_BITMAP_IMAGE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set only when a bitmap exists; otherwise the activity finishes
        // without inflating any layout.
        Bitmap bmp = IxvaVikApplication.getModel().getBitmapForZooming();
        if (bmp != null) {
            setContentView(R.layout.activity_zoomed_image);
            ImageViewTouch imgV = (ImageViewTouch) findViewById(R.id.image_view_touch);
            imgV.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
            imgV.setImageBitmap(bmp);
        } else {
            finish();
        }

     }

    /**
     * Finishes the activity; the View parameter gives it the shape of a click handler.
     */
    public void close(View view) {
        finish();
    }
}
