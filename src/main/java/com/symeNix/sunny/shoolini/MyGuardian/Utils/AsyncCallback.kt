/*
 * Callback that receives a background task's response, which may be null.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

interface AsyncCallback{

    fun onTaskCompleted(response: String?)

}
