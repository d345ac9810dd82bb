package com.ixvavik.mobile.android.mobileportal;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations used to swap the master and detail holders of the course content screen on a
 * single pane. Each animation moves a view by its own width and lasts ANIMATION_DURATION ms.
 */
public class AnimUtils {

    private static final long ANIMATION_DURATION = 300;

    /**
     * Slides a view in from the right edge to its place.
     *
     * @return a new animation.
     */
    public static Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    /**
     * Slides a view from its place out past the left edge.
     *
     * @return a new animation.
     */
    public static Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    /**
     * Slides a view in from the left edge to its place.
     *
     * @return a new animation.
     */
    public static Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    /**
     * Slides a view from its place out past the right edge.
     *
     * @return a new animation.
     */
    public static Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    private static Animation slide(float fromXDelta, float toXDelta) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
