/*
 * Dismisses the clicked dialog for any button, without calling its cancel listener.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.content.DialogInterface

internal object SetupDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()

    }
}
