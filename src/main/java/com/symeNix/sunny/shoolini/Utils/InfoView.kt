/*
 * Forwards touches on a map wrapper layout to a marker's info-window view, moved into that view's
 * own coordinates so the window can react to presses. Call init with the map and vertical offset
 * once, then initInfoWindow each time an info window is built. dispatchTouchEvent reads both to
 * shift a copy of every event relative to the marker's screen point. It falls back to normal
 * dispatch only when that view does not consume the copy.
 */
package com.symeNix.sunny.shoolini.Utils

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * A helper class for offsetting info window events to the InfoWindow's main view.
 *
 *
 * Use along with a [com.google.android.gms.maps.GoogleMap.InfoWindowAdapter] for receiving
 * click events.
 */
class InfoView : RelativeLayout
{
    private var mMap: GoogleMap? = null
    private var mInfoWindow:View? = null
    private var mMarker:Marker? = null
    // Extra vertical pixels added when shifting events, for the gap between the window's bottom
    // and the marker point.
    private var offset:Int = 0

    constructor(ctx: Context) : super(ctx) {
    }

    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr) {
    }

    constructor(ctx: Context, attr: AttributeSet, def: Int) : super(ctx, attr, def) {
    }

    fun init(map: GoogleMap, offset: Int)
    {
        this.mMap = map
        this.offset = offset
    }

    fun initInfoWindow(marker: Marker?, infoView: View?)
    {
        mMarker = marker
        mInfoWindow = infoView
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean
    {
        var dispatched = false
        if (mMarker != null && mMarker!!.isInfoWindowShown)
        {
            val map = mMap
            val view = mInfoWindow
            if (map != null && view != null)
            {
                val proj = map.projection
                val p: Point = proj.toScreenLocation(mMarker!!.position)
                val event = MotionEvent.obtain(ev)
                // The marker point is the window's bottom centre. For a marker at (500, 800), a
                // 200x100 view and offset 20, a touch at (450, 720) becomes (50, 40).
                event.offsetLocation((-p.x + view.width / 2).toFloat(),
                        (-p.y + view.height + offset).toFloat())
                dispatched = view.dispatchTouchEvent(event)
                // Only the obtained copy is shifted and recycled, so super below still gets the
                // original coordinates.
                event.recycle()
                Log.e(" Event is null"," From layout")
            }
            else
                Log.e(" Event is null"," From relative layout")
        }
        else
            Log.e(" Event is null"," From relative layout")


        return dispatched || super.dispatchTouchEvent(ev)
    }
}
