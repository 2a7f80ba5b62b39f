/*
 * Schedules a single wake-up alarm whose broadcast returns to this same receiver. When it fires,
 * the receiver holds a partial wake lock, clears the "alarmSet" preference and opens Guardian with
 * an "alarmReceived" flag. setTimerTo stores the AlarmManager and PendingIntent in fields that
 * cancelTimer reads. Because of this, cancelTimer does nothing on an instance where setTimerTo was
 * never called.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log

import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian

class AlarmBrodcastReciever : BroadcastReceiver() {
    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("Alarm Broadast REIEVE", "====================================================================");
        val wl = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val partialWakeLock = wl.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.symeNix.sunny.shoolini.MyGuardian.Activity:Companion trigger activated!")

        // The wake lock releases itself after 60 * 1000 = 60,000 ms, even if nothing releases it
        // explicitly.
        partialWakeLock.acquire(60 * 1000L)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alarmSet", false).apply()
        val guardian = Intent(context, Guardian::class.java)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
        // context, not from an activity.
        guardian.putExtra("alarmReceived", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(guardian)


    }

    fun setTimerTo(context: Context, time: Long?) {
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmBrodcastReciever::class.java)
        // The request code and intent are always the same, so each call matches the same
        // PendingIntent and a new schedule replaces the previous alarm.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        if (Build.VERSION.SDK_INT >= 19) {
            // The window opens 500 ms before the target and lasts 1000 ms, so a target of 10,000
            // may fire anywhere from 9,500 to 10,500.
            alarmManager?.setWindow(AlarmManager.RTC_WAKEUP, time!! - 500, 1000, pendingIntent);
        } else {
            alarmManager?.set(AlarmManager.RTC_WAKEUP, time!!, pendingIntent)
        }
    }

    fun setTimerWithAddition(context: Context, addition: Long?) {
        // The addition is in milliseconds from now on the wall clock, and it must not be null.
        setTimerTo(context, System.currentTimeMillis() + addition!!)
    }

    fun cancelTimer() {
        alarmManager?.cancel(pendingIntent)
    }
}
