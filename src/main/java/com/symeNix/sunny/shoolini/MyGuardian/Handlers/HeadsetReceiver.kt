/*
 * Opens Guardian with "areYouOk" set to "ping" whenever a broadcast arrives with an int "state"
 * extra of 0. If the extra is missing, the default of 1 means nothing happens.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian

class HeadsetReceiver(val ctx: Context) : BroadcastReceiver() {

    var isRegistered = false


    override fun onReceive(context: Context?, intent: Intent?) {
        val headsetState = intent?.getIntExtra("state", 1)
        if (headsetState == 0) {
            PreferenceManager.getDefaultSharedPreferences(ctx)

            // The activity starts from the constructor's ctx, not from the context passed to
            // onReceive.
            val guardian = Intent(ctx, Guardian::class.java)
            guardian.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(guardian)
        }
    }

}
