/*
 * Declares a single callback that passes one boolean checked state to its implementer.
 */
package com.symeNix.sunny.shoolini.Examination

interface Trigger {
    fun checkedChange (isChecked : Boolean)
}
