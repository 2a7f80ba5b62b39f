package com.symeNix.sunny.shoolini.Utils

import android.content.Context

/**
 * True when the device has an active, connected network.
 */
object ConnectivityManager {
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
