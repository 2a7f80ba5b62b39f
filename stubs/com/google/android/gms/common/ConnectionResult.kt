// Stand-in for Google Play services' ConnectionResult and GooglePlayServicesUtil: the stand-ins in stubs/ are the
// services here, so they are always available.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class ConnectionResult(val errorCode: Int) {
    companion object {
        const val SUCCESS = 0
    }
}

object GooglePlayServicesUtil {
    @JvmStatic fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS

    // SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID
    @JvmStatic fun isUserRecoverableError(errorCode: Int) = errorCode in setOf(1, 2, 3, 9)

    @JvmStatic fun getErrorDialog(errorCode: Int, activity: Activity, requestCode: Int): Dialog =
        AlertDialog.Builder(activity).setMessage("Google Play services error $errorCode").create()
}
