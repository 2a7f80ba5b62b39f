/*
 * Click listener that dismisses the dialog it was given whenever the view is clicked.
 */
package com.symeNix.sunny.shoolini

import android.app.Dialog
import android.view.View

class OneTouchLoginDismissListener(private val alert: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        alert.dismiss()
    }
}
