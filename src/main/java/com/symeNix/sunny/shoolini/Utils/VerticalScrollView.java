package com.symeNix.sunny.shoolini.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * VerticalScrollView intercepts touch events only for mainly vertical scrolling,
 * leaving horizontal scrolling to child views.
 */

public class VerticalScrollView extends ScrollView {
    private GestureDetector mGestureDetector;

    /**
     * The constructor sets up the gesture detector.
     * @param context the context
     * @param attributeSet the Attributes
     */
    public VerticalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A single detector is kept for the view, so scroll state carries across events.
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    @Override
    /**
     * Intercept touch events only when the scroll view would and the gesture is mainly vertical
     *
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both must be true. The detector is only called when super would intercept, because &&
        // short-circuits.
        return super.onInterceptTouchEvent(event)
                && mGestureDetector.onTouchEvent(event);
    }

    /**
     * Code to detect scrolling vertically
     */
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Checks whether the scroll is more vertical than horizontal.
         * @param firstEvent motion event 1
         * @param secondEvent motion event 2
         * @param distanceX horizontal distance
         * @param distanceY vertical distance
         * @return true if the vertical distance is larger than the horizontal one
         */
        @Override
        public boolean onScroll(MotionEvent firstEvent,
                                MotionEvent secondEvent, float distanceX, float distanceY) {
            // The distances are the movement since the previous onScroll. Equal movement, e.g. 10
            // and 10, counts as horizontal and is left to the children.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
