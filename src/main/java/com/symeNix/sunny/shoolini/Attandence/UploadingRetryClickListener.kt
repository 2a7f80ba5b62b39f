/*
 * Retry button handler: restarts the activity's location search, tells the user to try again, then
 * closes the dialog.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.view.View

import androidx.appcompat.app.AlertDialog

import org.jetbrains.anko.toast

internal class UploadingRetryClickListener(private val attendance: Attendance, private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(clicked: View?) {
        attendance.startSearching()
        attendance.toast("Please try again")
        alertDialog.dismiss()

    }
}
