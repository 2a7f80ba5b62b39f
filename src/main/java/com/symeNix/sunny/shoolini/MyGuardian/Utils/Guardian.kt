/*
 * Acts as the app-wide hub and holds state for the app's lifetime. onCreate loads the default
 * shared preferences and the analytics instance, and the other methods rely on those lateinit
 * fields, so onCreate must run first. Location updates go through a BackgroundService. Alarms are
 * scheduled either by the nested AlarmTrigger or by AlarmBrodcastReciever. A headset-plug receiver
 * is registered on demand. Preferences double as shared state: this class writes alarmSet,
 * is_token_pushed and, through the trigger, user_status.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.media.AudioManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.format.DateUtils
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.google.firebase.analytics.FirebaseAnalytics
import com.symeNix.sunny.shoolini.MyGuardian.Handlers.AlarmBrodcastReciever
import com.symeNix.sunny.shoolini.MyGuardian.Handlers.HeadsetReceiver

import org.json.JSONObject

class Guardian : MultiDexApplication() {
    /**
     * Mode codes 0 to 8; registerTriggers compares Mode(this).transportMode against WALKING and
     * DRIVING.
     */
    companion object {
        val GEN_SLUG = "YOUR_GEN_SLUG"
        /* modes*/
        val NORMAL = 0
        val NAV = 1
        val ALERT = 2
        val COMPANION = 3
        val WALKING = 4
        val BUSSING = 5
        val DRIVING = 6
        val NORMAL_ROUTE = 7
        val WANDER = 8
    }
    /**
     * Set in onCreate; both location update calls reuse this one intent for BackgroundService.
     */
    private var serviceIntent: Intent? = null
    /**
     * Kept so unregisterTriggers can remove the same instance; its isRegistered flag guards
     * against registering or unregistering twice.
     */
    private var headsetReceiver: HeadsetReceiver? = null
    /**
     * Replaced on each setAlarm call, so cancelAlarm only reaches the most recent receiver.
     */
    private var alarmReceiver: AlarmBrodcastReciever? = null
    private var mCurrentActivity: Activity? = null
    /**
     * Publicly writable and never assigned in this class, so it stays null until other code sets
     * it.
     */
    var myLocation: Location? = null
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var  sharedPref : SharedPreferences

    override fun onCreate() {
        super.onCreate()
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Logs only whether a token is stored, never its value.
        Log.d("Companion", "Application creating with token: " + !sharedPref.getString("token", "").isNullOrEmpty())
        serviceIntent = Intent(baseContext, BackgroundService::class.java)
        firebaseAnalytics =  FirebaseAnalytics.getInstance(this)
    }

    fun startLocationUpdates() {
        this.startService(serviceIntent)
    }

    fun stopLocationUpdates() {
        this.stopService(serviceIntent)
    }

    fun getCurrentActivity(): Activity? {
        return mCurrentActivity
    }

    fun setCurrentActivity(mCurrentActivity: Activity) {
        this.mCurrentActivity = mCurrentActivity
    }

    /**
     * Clears only if the caller is still the current activity, so a finishing activity cannot wipe
     * out a newer one that has already registered itself.
     */
    fun clearCurrentActivity(callingContext: Activity) {
        mCurrentActivity?.let { context ->
            if (context == callingContext) {
                mCurrentActivity = null
            }
        }
    }

    fun sendTrackerData(category: String, action: String, level: String, data: String) {
        val bundle = Bundle()
        // All four values fold into one ITEM_NAME string, e.g. "trip", "start", "1", "x" gives
        // "trip action start level 1 data x".
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "$category action $action level $level data $data")
        firebaseAnalytics.logEvent("tracker_data", bundle)
    }

    fun sendTokenToServer() {
        val token = sharedPref.getString("push_token", null)
        val userID = sharedPref.getString( "user_id", null)
        Log.d("TEH SERVER VALUES => ", "$userID and ${token != null}")
        // Sends only when both push_token and user_id are stored; otherwise it logs and nothing is
        // retried here.
        if(token != null && userID != null)
            sendToServer(token, userID)
        else
            Log.e("THE TOKEN IS NULL", "FIREBASE TOKEN IS NULL")
    }
    
    private fun sendToServer(token: String, user_id: String) {
        val tasker = TaskManager("", "token", object : AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                try {
                    // The response is read as JSON with a boolean error field; is_token_pushed
                    // becomes true only when error is false, and parse failures are printed and
                    // ignored.
                    if (response != null && !JSONObject(response).getBoolean("error"))
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                            .putBoolean("is_token_pushed", true).apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
        })
        // Token and user id are passed in that order as the task's varargs.
        tasker.execute(token, user_id)
    }

    fun setAlarmTimeOut() {
        Log.d("Alarm timer is set", "Ok")
        // Fires AlarmTrigger thirty minutes from now, which resets user_status to status_normal.
        AlarmTrigger().setTimer(this, AlarmManager.INTERVAL_HALF_HOUR)
    }

    fun setAlarm(wanderMode: Boolean) {
        //Remember that an alarm is set
        sharedPref.edit().putBoolean("alarmSet", true).apply()

        // duration_long holds seconds as a string, e.g. "120" gives 120 * 1000 = 120000 ms; a
        // non-numeric value makes toLong() throw.
        var duration = sharedPref.getString("duration_long", "0")
        duration = if (duration == null) "0" else duration
        var tripDuration = duration.toLong() * DateUtils.SECOND_IN_MILLIS

        alarmReceiver = AlarmBrodcastReciever()
        // In wander mode the receiver is still created and alarmSet stays true, but no timer is
        // scheduled; otherwise the delay is 600000 ms plus the trip, e.g. 600000 + 120000 = 720000
        // ms.
        if(wanderMode)
            return

        /*set a 10 minutes delay*/
        alarmReceiver?.setTimerWithAddition(this, ((10 * 60 * 1000) + tripDuration))
    }

    /**
     * alarmSet is cleared even when there is no receiver to cancel.
     */
    fun cancelAlarm() {
        //Remember that no alarm is set
        sharedPref.edit().putBoolean("alarmSet", false).apply()
        //cancel existing alaram
        if (alarmReceiver != null)
            alarmReceiver!!.cancelTimer()
    }

    fun registerTriggers() {
        // Registers only when no receiver is registered and a wired headset is already plugged in;
        // if none is plugged in, nothing listens for a later plug.
        if (headsetReceiver == null || !headsetReceiver!!.isRegistered) {
            // Creating audiomanger object
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            /*Checking if headphones are connected*/
            if (am.isWiredHeadsetOn()) {
                // Filter for Headset on off
                val filter =  IntentFilter(Intent.ACTION_HEADSET_PLUG)

                // Registering our receiver
                headsetReceiver = HeadsetReceiver(getApplicationContext())
                this.registerReceiver(headsetReceiver, filter)
                headsetReceiver?.let {
                    it.isRegistered = true
                }
            }
        }
        val mode = Mode(this).transportMode
        when (mode) {
            Guardian.WALKING -> {

            }
            Guardian.DRIVING -> {

            }

        }

    }

    fun unregisterTriggers() {
        if (headsetReceiver != null) {
            // The flag check avoids calling unregisterReceiver on an unregistered receiver, which
            // throws IllegalArgumentException.
            if (headsetReceiver!!.isRegistered) {
                this.unregisterReceiver(headsetReceiver)
                headsetReceiver?.let {
                    it.isRegistered = false
                }
            }
        }
    }
    /**
     * Alarm that resets the user status to normal
     */
    class AlarmTrigger : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.e("Alarm received by me", "=============================================================================")
            // A nested (not inner) class, so the system can create it from the manifest.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("user_status", "status_normal").apply()
        }


        /**
         * add is milliseconds from now in wall-clock time; RTC_WAKEUP wakes the device when it
         * fires.
         */
        fun setTimer(ctx: Context, add: Long) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val i = Intent(ctx, AlarmTrigger::class.java)
            // Request code 0 with an identical intent yields the same PendingIntent, so a later
            // call replaces the pending alarm instead of adding another.
            val pi = PendingIntent.getBroadcast(ctx, 0, i, 0)
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + add, pi)
        }

    }


}
