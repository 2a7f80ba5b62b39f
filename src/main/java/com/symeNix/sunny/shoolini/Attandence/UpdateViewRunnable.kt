/*
 * Updates the activity's GPS search overlay each time it runs. Once isRecent accepts the latest
 * location, it hides the overlay and resets searchingCounter. Otherwise it shows the overlay with
 * a blinking icon and adds 2 to the counter. Reaching 60 closes any open warning, shows a new one
 * and restarts the count.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Utils.RoundedCornerLayout

class UpdateViewRunnable(private val updateView: Attendance.UpdateView) : Runnable{


    override fun run() {
        if (updateView.attendance.new_location != null) {
            // When isRecent accepts new_location, the search ends: the counter resets and
            // the overlay is hidden.
            if (updateView.attendance.isRecent(updateView.attendance.new_location!!)) {

                updateView.attendance.searchingCounter = 0
                // Stops the blink that the searching branch started on gpsImage.
                updateView.attendance.gpsImage.clearAnimation()

                updateView.attendance.findViewById<RelativeLayout>(R.id.gps_dim_layout).visibility = View.GONE
                updateView.attendance.findViewById<RoundedCornerLayout>(R.id.gps_background).visibility = View.GONE
                updateView.attendance.gpsImage.visibility = View.GONE
                return
            }
        }

        // Reached when the location is null or rejected by isRecent, so the overlay stays up and
        // the blink is restarted on this run.
        updateView.attendance.gpsImage.setBackgroundResource(R.drawable.gps)
        val blink = AnimationUtils.loadAnimation(updateView.attendance, R.anim.lets_blink)
        updateView.attendance.gpsImage.startAnimation(blink)
        // From 0, 30 runs without an accepted location give 2 × 30 = 60 and trigger the warning
        // below.
        updateView.attendance.searchingCounter += 2
        updateView.attendance.findViewById<RelativeLayout>(R.id.gps_dim_layout).visibility = View.VISIBLE
        updateView.attendance.findViewById<RoundedCornerLayout>(R.id.gps_background).visibility = View.VISIBLE
        updateView.attendance.gpsImage.visibility = View.VISIBLE
        // At the limit the counter resets so searching can go on, warningDialog is closed if present,
        // and the warning is shown.
        if (updateView.attendance.searchingCounter >= 60) {
            updateView.attendance.searchingCounter = 0
            updateView.attendance.warningDialog?.dismiss()
            updateView.attendance.setUpWarningDialog("Unable to get your GPS location try again")

        }


    }
    }
