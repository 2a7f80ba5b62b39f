/*
 * Callback that hands over the clicked Contact and its list position.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

interface OnItemClickCallback {
    fun onItemClick(data: Contact, position: Int)
}
