/*
 * Turns gestures on RecyclerView rows into item clicks and long clicks. A GestureDetector fed from
 * onInterceptTouchEvent does the recognising. A tap is reported back in the intercept, while a
 * long press is reported inside the detector's own callback. Intercepting never claims the event.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into calls of
 * {@link PortalSelectionAct.IViewHolderClicks}, with the row's view and adapter position.
 */
public class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    private PortalSelectionAct.IViewHolderClicks mListener;
    private GestureDetector mGestureDetector;

    public RecyclerViewTouchListener(Context context, final RecyclerView recyclerView, final PortalSelectionAct.IViewHolderClicks listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report a tap's up event as handled, which is
                // what triggers onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press fires during the gesture, so the row is found again from the
                // event's coordinates.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION is returned for a row the adapter no longer tracks, such as one
                    // being removed.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onLongItemClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of the order of the && chain, events outside any row are never fed to the
        // detector.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
            }
        }
        // Returning false leaves the event to RecyclerView and its rows, so scrolling keeps
        // working and onTouchEvent is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
