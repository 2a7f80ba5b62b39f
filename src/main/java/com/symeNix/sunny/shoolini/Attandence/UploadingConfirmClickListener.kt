/*
 * Confirms an upload from a warning dialog. On click it hides the keyboard and calls
 * uploadingAttendance with the location data captured at construction, the fixed value Yes and the
 * trimmed text from userInput. It then dismisses the dialog.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.symeNix.sunny.shoolini.R

internal class UploadingConfirmClickListener(
    private val attendance: Attendance,
    private val view: View,
    private val base64: String?,
    private val latitude: Double,
    private val longitude: Double,
    private val accuracy: Float,
    private val time: String?,
    private val provider: String?,
    private val fromMockProvider: Boolean,
    private val userInput: EditText,
    private val alertDialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(clicked: View?) {
        // linear_warning is looked up in view, not in the activity.
        attendance.hideSoftInput(attendance,view.findViewById(R.id.linear_warning))
        attendance.uploadingAttendance(
            base64,
            latitude,
            longitude,
            accuracy,
            time,
            provider,
            fromMockProvider,
            "Yes",
            userInput.text.toString().trim()
        )
        // Runs only after uploadingAttendance returns, so the dialog closes whether or not the
        // upload later succeeds.
        alertDialog.dismiss()

    }
}
