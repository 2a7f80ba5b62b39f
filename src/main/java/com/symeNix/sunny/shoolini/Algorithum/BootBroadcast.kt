/*
 * Schedules a repeating wake-up alarm that sends a broadcast to OneTime every 15 minutes, starting
 * at once, on any broadcast it receives, because the incoming intent's action is never checked.
 */
package com.symeNix.sunny.shoolini.Algorithum

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootBroadcast : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context no PendingIntent or AlarmManager can be obtained, so nothing is
        // scheduled.
        if (context != null) {
                val notifyIntent =
                    Intent(context, OneTime::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    101, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // 15 * 60000 = 900000 ms between broadcasts; RTC_WAKEUP wakes the device.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    15 * 60000L,
                    pendingIntent
                )

            Log.e("Alarm", "Alarm Set  " + System.currentTimeMillis() + " and " + " " + 10 * 60000)
            }
    }
}
