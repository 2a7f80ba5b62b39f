/*
 * Volley error handler function that prints each failed request's stack trace.
 */
package com.symeNix.sunny.shoolini

import com.android.volley.VolleyError

object CreateRequestErrorPrinter : (VolleyError) -> Unit {
    override fun invoke(error: VolleyError) {
        error.printStackTrace()
    }
}
