/*
 * Handles the confirm button on the location screen: it may store the current fix as strings and
 * show them, then switches the screen to the camera view. It enables both radio buttons, anchors
 * the floating button to the GPS panel and shows it. It then slides four views by the bottom
 * sheet's width over 600 ms. When the GPS slide ends, UseLocationAnimatorListener hides the GPS
 * panel and shows the texture view.
 */
package com.symeNix.sunny.shoolini.Geo

import android.animation.ObjectAnimator
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.symeNix.sunny.shoolini.R

/* By Pressing this button user will get transferred to the camera screen that means all the work is
** done
*/
internal class UseLocationClickListener (val activity: GeoActivity) : View.OnClickListener{

    override fun onClick(view: View?) {
        val button = view as Button
        // Coordinates are updated only for this exact label; any other text skips straight to the
        // layout switch below.
        if(button.text == "Use This Location"){
            // Without a fix, the latitude and longitude stored earlier are kept and shown.
            if(activity.mCurrentLocation != null){
                activity.latitude = activity.mCurrentLocation!!.latitude.toString()
                activity.longitude = activity.mCurrentLocation!!.longitude.toString()
            }

            val infoTextView = activity.findViewById<TextView>(R.id.update_coordinates)

            // For example, latitude 31.7 and longitude 77.1 display as "31.7 & 77.1".
            infoTextView.text = activity.latitude + " & " + activity.longitude

        }

        activity.findViewById<AppCompatRadioButton>(R.id.neww).isEnabled = true
        activity.findViewById<AppCompatRadioButton>(R.id.old).isEnabled = true

        val fab = activity.findViewById<FloatingActionButton>(R.id.i_will_click)

        // The cast assumes the button sits directly in a CoordinatorLayout.
        val lp = fab.layoutParams as CoordinatorLayout.LayoutParams
        lp.behavior = FloatingActionButton.Behavior()
        lp.anchorId = R.id.gps_view

        activity.findViewById<FloatingActionButton>(R.id.i_will_click).layoutParams = lp

        activity.findViewById<FloatingActionButton>(R.id.i_will_click).show()

        /* We are animating so many views at one go! at least this step looks bold, but it serves
        ** the purpose. */
        val animationContainer = ObjectAnimator.ofFloat(activity.findViewById<LinearLayout>(R.id.texture_container),
                "translationX", (-activity.findViewById<RelativeLayout>(R.id.bottom_sheet).width).toFloat(), 0f)
        // With a sheet 400 px wide, the GPS panel and the buttons move from 0 to 400 while the
        // container and the texture move from -400 to 0.
        val animationGPSFrag = ObjectAnimator.ofFloat(activity.findViewById<RelativeLayout>(R.id.gps_view),
                "translationX", 0f, activity.findViewById<RelativeLayout>(R.id.bottom_sheet).width.toFloat())
        val animationTexture = ObjectAnimator.ofFloat(activity.textureView,
                "translationX", (-activity.findViewById<RelativeLayout>(R.id.bottom_sheet).width).toFloat(), 0f)
        val animationButtons = ObjectAnimator.ofFloat(activity.findViewById<RelativeLayout>(R.id.can_you_do),
                "translationX", 0f, activity.findViewById<RelativeLayout>(R.id.bottom_sheet).width.toFloat())

        animationGPSFrag.duration = 600
        animationTexture.duration = 600
        animationButtons.duration = 600


        animationGPSFrag.start()
        animationContainer.duration = 600
        animationContainer.start()
        animationTexture.start()
        animationButtons.start()

        animationGPSFrag.addListener(UseLocationAnimatorListener(this))

    }
}
