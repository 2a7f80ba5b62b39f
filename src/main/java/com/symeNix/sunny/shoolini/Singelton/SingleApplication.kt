/*
 * Builds the shared Volley singleton from the application context at app start, so later
 * getInstance calls reuse that queue.
 */
package com.symeNix.sunny.shoolini.Singelton

import android.app.Application

import com.android.volley.RequestQueue

class SingleApplication : Application() {
    private lateinit var requestQueue: RequestQueue

    override fun onCreate() {
        super.onCreate()
        requestQueue = VolleySingleton.getInstance(applicationContext).requestQueue
    }

    fun getRequestQueue():RequestQueue
    {
        return requestQueue
    }


}
