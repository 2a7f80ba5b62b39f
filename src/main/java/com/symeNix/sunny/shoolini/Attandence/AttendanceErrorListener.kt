/*
 * Handles failed Volley requests by printing the stack trace and logging a fixed message; nothing
 * is retried.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

internal object AttendanceErrorListener : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
        Log.e("parsing Error", "ok")

    }
}
