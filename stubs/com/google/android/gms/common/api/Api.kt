// Stand-in for Google Play services' Api, PendingResult, ResultCallback and Status: a result is handed to its
// callback on the main looper; a status that needs the user starts its resolution intent.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

class Api

fun interface ResultCallback<R> {
    fun onResult(result: R)
}

class PendingResult<R>(private val result: R) {
    fun setResultCallback(callback: ResultCallback<R>) {
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}

class Status(val statusCode: Int, private val resolution: Intent? = null) {
    fun startResolutionForResult(activity: Activity, requestCode: Int) = activity.startActivityForResult(resolution, requestCode)
}
