/*
 * Dialog button listener that dismisses the dialog without cancel handling.
 */
package com.symeNix.sunny.shoolini

import android.content.DialogInterface

object UpdateDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
