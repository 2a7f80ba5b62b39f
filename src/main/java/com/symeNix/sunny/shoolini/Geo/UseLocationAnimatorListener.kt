/*
 * When the slide animation ends, this reveals the camera preview and removes the GPS panel from
 * the layout.
 */
package com.symeNix.sunny.shoolini.Geo

import android.animation.Animator
import android.view.View
import android.widget.RelativeLayout

import com.symeNix.sunny.shoolini.R

internal class UseLocationAnimatorListener (private val listener: UseLocationClickListener) : Animator.AnimatorListener{
    override fun onAnimationRepeat(animation: Animator) {
    }

    /**
     * This runs only after the animation finishes, so the GPS panel stays on screen while it
     * slides out.
     */
    override fun onAnimationEnd(animation: Animator) {
        listener.activity.textureView.visibility = View.VISIBLE
        listener.activity.findViewById<RelativeLayout>(R.id.gps_view).visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

}
