/*
 * Info-window click handler built on OnInfoClick, constructed with the map activity, a call
 * button, a view and two drawables; its confirmed-click step only writes an error log entry.
 */
package com.symeNix.sunny.shoolini

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageButton
import com.google.android.gms.maps.model.Marker
import com.symeNix.sunny.shoolini.Utils.OnInfoClick

internal class OnInfoCallClick(
    private val trackMap: TrackMap,
    private val callButton: ImageButton,
    view: View,
    drawable: Drawable?,
    secondDrawable: Drawable?
) : OnInfoClick(view, drawable, secondDrawable) {

    override fun onConfirmedClick(view: View, marker: Marker?) {

        Log.e("Sorry", "Not excecuted")
    }
}
