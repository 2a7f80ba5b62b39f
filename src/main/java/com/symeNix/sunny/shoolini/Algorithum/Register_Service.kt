/*
 * Registers the repeating OneTime alarm as a short-lived started service: creating it sets the
 * alarm, and the service then stops itself. onBind returns null, so clients cannot bind to it, and
 * no work is done per start request.
 */
package com.symeNix.sunny.shoolini.Algorithum

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

class Register_Service : Service() {


    override fun onCreate() {
        super.onCreate()
        Log.e("Alarm", "Creating Alarm Service")
        // Registration runs in onCreate, so it happens when a new instance is created; because the
        // service stops itself right after, a later start creates a new instance and registers
        // again.
        registerAlarmManager()
    }

    // This is the AlarmManager registering method
    private fun registerAlarmManager() {
        // Provide Intent and PendingIntent to the AlarmManager
        val notifyIntent = Intent(applicationContext, OneTime::class.java)
        // Both branches use request code 101 and the same OneTime intent as BootBroadcast, so they
        // address the same PendingIntent, and setting the alarm again replaces the earlier one;
        // only the flags differ by API level.
        val pendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //if version is marshmallow or later
                PendingIntent.getBroadcast(applicationContext, 101, notifyIntent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(applicationContext, 101, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first broadcast fires at the current time, then every 900000 ms (15 minutes).
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            15 * 60000.toLong(),
            pendingIntent
        )

        Log.e("Alarm", "Alarm Set  " + System.currentTimeMillis() + " and " + " " + 10 * 60000)
        // Stop the service when everything is ready
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("Alarm", "Destroying Alarm Service")
    }

    override fun onBind(bind: Intent): IBinder? {
        return null
    }

}
