/*
 * A dialog click listener whose click handler takes no action.
 */
package com.symeNix.sunny.shoolini

import android.content.DialogInterface

object CallNumberDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {

    }
}
