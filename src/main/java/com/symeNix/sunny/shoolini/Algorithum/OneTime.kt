package com.symeNix.sunny.shoolini.Algorithum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the repeating 15-minute alarm that BootBroadcast and Register_Service arm.
 */
class OneTime : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("Alarm", "Alarm received " + System.currentTimeMillis())
    }
}
