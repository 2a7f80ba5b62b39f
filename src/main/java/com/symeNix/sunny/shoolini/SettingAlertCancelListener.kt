/*
 * Dialog button listener that cancels the dialog, so its cancel listener runs.
 */
package com.symeNix.sunny.shoolini

import android.content.DialogInterface

object SettingAlertCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
