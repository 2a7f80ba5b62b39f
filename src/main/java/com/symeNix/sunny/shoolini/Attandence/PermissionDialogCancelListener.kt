/*
 * Cancels the clicked dialog, firing its cancel listener, for any button.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.content.DialogInterface

internal object PermissionDialogCancelListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()

    }
}
