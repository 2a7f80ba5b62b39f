/*
 * Subclasses implement onConfirmedClick. setMarker should be called so each state change can
 * redraw the window. A DOWN inside the view marks it pressed. An UP schedules confirmation 100 ms
 * later. A cancel, a touch outside the bounds or a null event ends the press and drops the pending
 * confirmation.
 */
package com.symeNix.sunny.shoolini.Utils

import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.google.android.gms.maps.model.Marker

/**
 * Touch listener for a view inside a map info window. The window is drawn as a static image, so
 * each state change re-calls showInfoWindow to redraw the new background.
 */
abstract class OnInfoClick : View.OnTouchListener {
    /**
     * Guards startPress and endPressed so repeated calls in the same state do nothing.
     */
    private var pressed = false
    private var pressedBackground : Drawable?
    private var normalBackground : Drawable?
    private var marker : Marker? = null
    private lateinit var view : View

    constructor(view : View,pressedBackground : Drawable ?,normalBackground : Drawable?){
        this.view = view
        this.pressedBackground = pressedBackground
        this.normalBackground = normalBackground
    }

    /**
     * Bound to the looper of the thread that constructs the listener.
     */
    private val handler : Handler = Handler()

    fun setMarker(marker :Marker?){
        this.marker = marker
    }

    /**
     * endPressed returns true only while a press is active, so the click fires at most once per
     * press. It also restores the normal background before the click fires.
     */
    private val confirmClick = Runnable {
        if (endPressed())
            onConfirmedClick(view,marker)
    }

    protected abstract fun onConfirmedClick(view: View,marker :Marker?)

    override fun onTouch(touchedView: View?, event: MotionEvent?): Boolean {
        Log.e("Something","yes")
        // A touch outside the view's bounds ends the press.
        if (touchedView == null || event == null)
            endPressed()
        else if (event.x >= 0.0f
                && event.x <= touchedView.width
                && event.y >= 0.0f
                && event.y <= touchedView.height)
        {
            when (event.actionMasked)
            {
                MotionEvent.ACTION_DOWN -> {
                    Log.e("Something","yes")
                    startPress()
                }
                MotionEvent.ACTION_UP -> {
                    Log.e("Something","no")
                    // With DOWN then UP, the pressed background stays for 100 ms, then
                    // confirmClick ends the press and calls onConfirmedClick.
                    handler.postDelayed(confirmClick, 100)
                }
                MotionEvent.ACTION_CANCEL -> endPressed()
            }
        }
        else
            endPressed()
        // The touch is never consumed, so other listeners still receive it.
        return false
    }

    private fun startPress() {
        if (!pressed)
        {
            pressed = true
            // Drops a confirmation posted by an UP that came without an active press.
            handler.removeCallbacks(confirmClick)
            view.background = pressedBackground
            if (marker != null)
                marker!!.showInfoWindow()
        }
    }

    private fun endPressed(): Boolean {
        if (pressed)
        {
            pressed = false
            handler.removeCallbacks(confirmClick)
            view.background = normalBackground
            if (marker != null)
                marker!!.showInfoWindow()
            return true
        }
        return false
    }
}
