/*
 * Wraps a Kotlin function as a Volley ErrorListener, passing every error response straight to it.
 */
package com.symeNix.sunny.shoolini

import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorListenerAdapter(private val function: (VolleyError) -> Unit) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        function(e)
    }
}
