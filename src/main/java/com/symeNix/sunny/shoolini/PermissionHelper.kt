/*
 * Checks whether an activity holds a fixed set of runtime permissions and, if it does not, starts
 * the next step of asking for them. checkPermissions reads grant and rationale state through
 * ActivityCompat. It then makes a direct system request, shows an explanatory dialog that asks
 * again, or shows a dialog that opens the app's settings page. A boolean in the private "default"
 * preferences, keyed by the first permission's name, records that a request was made before; this
 * is what separates a first ask from a "don't ask again" refusal. The user's answer arrives later
 * through the activity's own callbacks, not through this class.
 */
package com.symeNix.sunny.shoolini

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import org.jetbrains.anko.toast

/**
 * context must be an Activity whenever any permission is missing, because the request paths cast
 * it. permissionArray must hold at least three entries.
 */
class PermissionHelper(val context:Context,val permissionArray: Array<String>) {

    /**
     * Request code passed with every requestPermissions call; the activity's
     * onRequestPermissionsResult receives it back.
     */
    private val PERMISSION_CALLBACK_CONSTANT=100
    /**
     * Request code used when opening the app details settings screen for a result.
     */
    private val REQUEST_PERMISSION_SETTING= 101
    private var allGranted: Boolean = false

    /**
     * Returns true only when every checked permission is already granted. Otherwise it shows a
     * dialog or launches a request and returns false at once, because the user's answer comes back
     * asynchronously.
     */
    fun checkPermissions(): Boolean {
         val sharedPreferences = context.getSharedPreferences("default",Context.MODE_PRIVATE)


        // With exactly four entries all four are checked. With any other size only the first three
        // are checked, so a fifth entry is never looked at and fewer than three throws an index
        // error.
        if (permissionArray.size == 4) {

        if (ActivityCompat.checkSelfPermission(context, this.permissionArray[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, this.permissionArray[1]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, this.permissionArray[2]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, this.permissionArray[3]) == PackageManager.PERMISSION_GRANTED) {
            return goWithFlow()

        } else {


            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a "don't ask again" refusal. False for every permission is therefore
            // ambiguous, and the stored flag below decides between the two cases. The cast also
            // smart-casts context to Activity for the calls and dialog lambdas that follow.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, this.permissionArray[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, this.permissionArray[1])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, this.permissionArray[2])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, this.permissionArray[3]))
            {
                // If the flag is set, the system will no longer show its own prompt, so only the
                // settings screen can grant the permissions.
                if (sharedPreferences.getBoolean(this.permissionArray[0], false)) {
                    //Previously Permission Request was cancelled with 'Don't Ask Again',
                    // Redirect to Settings after showing Information about why you need the permission
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Permission Required")
                    builder.setMessage("Please grant App all required permissions. These permissions is required so you can track vehicles and mark your attendance.")


                    builder.setPositiveButton("Grant", DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        // Opens this app's details page in system settings, identified by a
                        // package: URI built from the context's package name.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                        context.toast("Go to settings to grant all permissions")
                    })
                    builder.setNegativeButton("Cancel", { dialog: DialogInterface, which: Int ->
                        dialog.cancel()
                    })
                    builder.show()
                } else {
                    //just request the permission
                    ActivityCompat.requestPermissions(context, this.permissionArray, PERMISSION_CALLBACK_CONSTANT)
                }
            } else {

                // At least one permission was denied once without "don't ask again", so an
                // explanation is shown before asking again.
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Permission Required")
                builder.setMessage("Please grant App all required permissions. These permissions is required so you can track vehicles and mark your attendance.")

                builder.setPositiveButton("Grant", DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(context, this.permissionArray, PERMISSION_CALLBACK_CONSTANT)
                })
                builder.setNegativeButton("Cancel", { dialog: DialogInterface, which: Int ->
                    dialog.cancel()
                    context.toast("App wont't work without permissions")
                })
                builder.show()
            }
        }
        // Runs on every non-granted path right after the dialog or request starts, before the user
        // answers. Example: a first call with nothing granted finds no rationale and no flag, so
        // it requests directly and sets the flag. After a plain denial the explanation dialog
        // appears. After "don't ask again" on all of them, rationale is false and the flag is set,
        // so the settings dialog appears.
        val editor = sharedPreferences.edit()
        editor?.putBoolean(this.permissionArray[0], true)
        editor?.apply()
    } else {

        // Same decision flow as above, applied to the first three permissions only.
        if (ActivityCompat.checkSelfPermission(context, this.permissionArray[0]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, this.permissionArray[1]) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, this.permissionArray[2]) == PackageManager.PERMISSION_GRANTED) {
            return goWithFlow()

        } else {


            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, this.permissionArray[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, this.permissionArray[1])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, this.permissionArray[2])) {
                if (sharedPreferences.getBoolean(this.permissionArray[0], false)) {
                    //Previously Permission Request was cancelled with 'Don't Ask Again',
                    // Redirect to Settings after showing Information about why you need the permission
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Permission Required")
                    builder.setMessage("Please grant App all required permissions. These permissions is required so you can track vehicles and mark your attendance.")


                    builder.setPositiveButton("Grant", DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                        context.toast("Go to settings to grant all permissions")
                    })
                    builder.setNegativeButton("Cancel", { dialog: DialogInterface, which: Int ->
                        dialog.cancel()
                    })
                    builder.show()
                } else {
                    //just request the permission
                    ActivityCompat.requestPermissions(context, this.permissionArray, PERMISSION_CALLBACK_CONSTANT)
                }
            } else {

                val builder = AlertDialog.Builder(context)
                builder.setTitle("Permission Required")
                builder.setMessage("Please grant App all required permissions. These permissions is required so you can track vehicles and mark your attendance.")

                builder.setPositiveButton("Grant", DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(context, this.permissionArray, PERMISSION_CALLBACK_CONSTANT)
                })
                builder.setNegativeButton("Cancel", { dialog: DialogInterface, which: Int ->
                    dialog.cancel()
                    context.toast("App wont't work without permissions")
                })
                builder.show()
            }
        }
        val editor = sharedPreferences.edit()
        editor?.putBoolean(this.permissionArray[0], true)
        editor?.apply()
    }
    // Reached on every path where at least one checked permission is missing.
    return false
    }



    /**
     * Supplies the true result for the all-granted path.
     */
    private fun goWithFlow(): Boolean {
        return true
    }
}
