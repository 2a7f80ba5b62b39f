/*
 * Shows the attendance layout as a dialog fragment without a title. Callers get a new instance
 * from instance(); onCreateDialog strips the title before onCreateView inflates the layout.
 */
package com.symeNix.sunny.shoolini.InfoFragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import com.symeNix.sunny.shoolini.R

class AttendanceFrag : DialogFragment(){

    companion object {

        fun instance(): AttendanceFrag {
            return AttendanceFrag()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set, which is why this happens
        // here.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            return LayoutInflater.from(context).inflate(R.layout.attendance_frag_layout, container, false)
    }
}
