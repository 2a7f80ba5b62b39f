/*
 * Shows today's date, the lastYearToday text and the day's lectures in a dialog without a title,
 * and closes the host Attendance activity when the dialog goes away. The caller gets an instance
 * from instance() and must set lastYearToday and lecturesList before the view is built, because
 * onCreateView copies them into the views only once. onCreateView formats the current date, fills
 * the list through TodaysFragmentAdapter and switches between the list and the empty-state label.
 * The close button dismisses the dialog, which leads to onDestroy writing IS_FRAG and finishing
 * the activity.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.symeNix.sunny.shoolini.DataObject.TodayObject
import com.symeNix.sunny.shoolini.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TodayFragment : DialogFragment() {

    private var _lastYearToday: String? = null
    private var _lecturesList: List<TodayObject.Lectures>? = null
    /**
     * Assigned in onCreateView, and reading it earlier throws.
     */
    lateinit var todays_last_day: TextView
    /**
     * The setter only stores the value, so a change after onCreateView does not reach
     * todays_last_day.
     */
    var lastYearToday: String?
        get() = _lastYearToday
        set(value) {
            _lastYearToday = value
        }
    var lecturesList: List<TodayObject.Lectures>?
        get() = _lecturesList
        set(value) {
            _lecturesList = value
        }

    companion object {
        /**
         * No arguments bundle is used, so an instance the framework recreates starts with both
         * properties null.
         */
        fun instance(): TodayFragment {
            return TodayFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Runs before any content is attached, which requestFeature requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Assumes the host is an Attendance activity. Closing the dialog records IS_FRAG and
        // finishes that activity; a rotation recreates both, so it closes nothing.
        if ((context as Attendance).isChangingConfigurations) return
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        val sharedPref: SharedPreferences = (context as Attendance).getSharedPreferences("default", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("IS_FRAG", true).apply()
        (context as Attendance).finish()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contextInflater = LayoutInflater.from(context)

        // Getting the current date and time
        val calendar: Calendar = Calendar.getInstance()
        // Locale.US keeps the month name in English on any device locale: day as two digits, then
        // the full month name, then the four-digit year.
        val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.US)

        val formatedDate: String = dateFormat.format(calendar.time)

        // Inflating the today_layout
        val view: View = contextInflater.inflate(R.layout.today_layout, container, false)

        // Getting the views
        todays_last_day = view.findViewById(R.id.last_year)
        val todays_date: TextView = view.findViewById(R.id.todays_date)

        // Setting the date here
        todays_last_day.text = _lastYearToday
        todays_date.text = formatedDate

        val lectureList = view.findViewById<ListView>(R.id.my_lecture_list)
        val close_today_fragment = view.findViewById<FloatingActionButton>(R.id.close_dialog)
        val no_lectures_today: TextView = view.findViewById(R.id.no_lectures_today)

        // Setting up the adapter if the context is available
        if(context != null) {
            // The adapter accepts a null list and reports zero rows for it.
            val todaysAdapter: TodaysFragmentAdapter = TodaysFragmentAdapter(context!!, _lecturesList)
            lectureList.adapter = todaysAdapter
            // When the list is null, neither visibility is changed, so the layout's defaults
            // remain.
            if (_lecturesList != null) {
                if (_lecturesList!!.isEmpty()) {
                    // Hiding the list and showing 'no_lectures_today'
                    lectureList.visibility = View.GONE
                    no_lectures_today.visibility = View.VISIBLE
                }
                else {
                    // Showing the list and hiding 'no_lectures_today'
                    lectureList.visibility = View.VISIBLE
                    no_lectures_today.visibility = View.GONE
                }
            }

        }

        // Closing the dialog on click
        close_today_fragment.setOnClickListener { dismiss() }
        return view

    }


}
