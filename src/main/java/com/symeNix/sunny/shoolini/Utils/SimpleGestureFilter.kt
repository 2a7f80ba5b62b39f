/*
 * Puts a GestureDetector in front of a SimpleGestureListener, with this filter as the detector's
 * own listener. The activity passes its touch events to onTouchEvent, and the detector calls
 * onFling and onDoubleTap. Those forward either one of four direction constants or a double tap to
 * the listener.
 */
package com.symeNix.sunny.shoolini.Utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent

import kotlin.math.abs

/**
 * Turns the touches an activity feeds to onTouchEvent into swipes (with their direction) and
 * double taps for the listener.
 */
class SimpleGestureFilter(activity: Activity, private val listener: SimpleGestureListener) :
    GestureDetector.SimpleOnGestureListener() {

    private val detector = GestureDetector(activity, this)

    fun onTouchEvent(event: MotionEvent?) {
        if (event != null) detector.onTouchEvent(event)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // e1 can be null when the detector never saw the down event, and then no swipe is
        // reported.
        if (e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // Horizontal wins a tie. Both the distance and the matching speed must exceed 100. With dx
        // = 150, dy = -40 and velocityX = 800 the result is SWIPE_RIGHT. Screen y grows downward,
        // so a positive dy means SWIPE_DOWN.
        if (abs(dx) >= abs(dy) && abs(dx) > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_MIN_VELOCITY) {
            listener.onSwipe(if (dx > 0) SWIPE_RIGHT else SWIPE_LEFT)
        } else if (abs(dy) > abs(dx) && abs(dy) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_MIN_VELOCITY) {
            listener.onSwipe(if (dy > 0) SWIPE_DOWN else SWIPE_UP)
        } else {
            // Returning false leaves a fling that is too short or too slow unconsumed.
            return false
        }
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        listener.onDoubleTap()
        return true
    }

    interface SimpleGestureListener {
        fun onDoubleTap()
        fun onSwipe(direction: Int)
    }

    companion object {
        const val SWIPE_UP = 1
        const val SWIPE_DOWN = 2
        const val SWIPE_LEFT = 3
        const val SWIPE_RIGHT = 4
        /**
         * The distance is in pixels and the velocity in pixels per second, the units
         * GestureDetector uses.
         */
        private const val SWIPE_MIN_DISTANCE = 100
        private const val SWIPE_MIN_VELOCITY = 100
    }
}
