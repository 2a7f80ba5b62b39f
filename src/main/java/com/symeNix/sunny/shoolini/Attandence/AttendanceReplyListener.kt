/*
 * Acts on a parsed TodayObject reply. A morning reply opens a new TodayFragment as a dialog filled
 * with the reply's previousTime and lectures. An evening reply stores IS_FRAG=true in the
 * activity's preferences. The two checks are independent, so a reply flagged both ways does both.
 */
package com.symeNix.sunny.shoolini.Attandence

import com.android.volley.Response
import com.symeNix.sunny.shoolini.DataObject.TodayObject
import com.symeNix.sunny.shoolini.R

/**
 * This listener handle attendance responses
 */
internal class AttendanceReplyListener(private val attendance: Attendance) : Response.Listener<TodayObject> {
    override fun onResponse(response: TodayObject?) {
        if (response != null) {
        try {
                if (response.isMorning){
                        // Fragment transactions and dialog display must run on the main thread.
                        attendance.runOnUiThread {

                            val ft = attendance.supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.right_slide_in, R.anim.left_slide_in)
                            // The fresh fragment replaces any earlier reference on the activity
                            // before its fields are set.
                            attendance.todayFragment = TodayFragment.instance()
                            attendance.todayFragment?.lastYearToday = response.previousTime
                            attendance.todayFragment?.lecturesList = (response.lectures)
                            (attendance.todayFragment)?.show(ft, "info")
                        }

                }
                if (response.isEvening){
                    attendance.sharedPref?.edit()
                        ?.putBoolean("IS_FRAG", true)
                        ?.apply()
                }
        } catch (e: Exception) {
            // A caught exception is only printed, and the reply is then dropped.
            e.printStackTrace()
        }
        }

    }
}
