/*
 * Receives Firebase Cloud Messaging tokens and messages and turns them into notifications or
 * activity launches. A new token is saved in two preference stores, then the Guardian application
 * object is asked to upload it. Each incoming message first plays the notification ringtone or
 * vibrates, depending on the ringer mode. Its data["data"] JSON is then routed by its type field:
 * "Shoolini" and "Notification" go through handleDataMessage and NotificationUtils, and
 * "myGuardian" goes through handleGuardianNotification. Guardian messages either start the
 * Guardian activity directly or post a tray notification, both using the intent from
 * buildNotificationIntent.
 */
package com.symeNix.sunny.shoolini.Notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.WebViewActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class FirebaseNotificationService : FirebaseMessagingService() {
    /**
     * Used as the log tag only by handleDataMessage; the other log calls pass their own literal
     * tags.
     */
    val TAG = "SHOOLINI"

    /**
     * The token ends up under two keys in two different preference files: FCM_TOKEN in the file
     * named "default", and push_token in the default shared preferences.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        //storing fcm token in shared preference
        storeInPref(token)
        // sending the token to server
        sendTokenToServer(token)
        Log.e("GOT TOKEN MSG", "THE FCM TOKEN WAS RECEIVED")
    }

    private fun storeInPref(token:String?){
        val sharedPreferences = applicationContext.getSharedPreferences("default", Context.MODE_PRIVATE)
        val editor:SharedPreferences.Editor? = sharedPreferences.edit()
        editor?.putString("FCM_TOKEN", token)
        editor?.apply()
    }

    private fun sendTokenToServer(token:String?){
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        sharedPreferences.edit().putString("push_token", token).apply()
        // apply() updates the in-memory values at once, so this read already sees the new token.
        // Writing a null token removes the key, so the check fails only for a null token, and then
        // no upload is triggered.
        if (sharedPreferences.getString("push_token", null) != null) {
            (application as Guardian).sendTokenToServer()
        }
    }


    /**
     * Sound or vibration happens for every non-null message before the payload is examined, even
     * for one that is then ignored.
     */
    override fun onMessageReceived(msg: RemoteMessage?) {
        if (msg==null)
            return
        playSoundOrVibrate()

        // A message that has only a notification part and no data is not handled further after the
        // sound.
        if (msg.data.isNotEmpty()) {
            Log.e(
                "Notification",
                "Data Payload: " + msg.data["data"].toString()
            )
            try {
                // If there is no "data" entry, toString() yields the text "null", which JSONObject
                // rejects. A missing type field also throws, and a type outside the three checked
                // values is dropped silently.
                val json = JSONObject(msg.data["data"].toString())
                if (json.getString("type") == "Shoolini"|| json.getString("type") == "Notification"){
                    handleDataMessage(json)
                }
                else if (json.getString("type") == "myGuardian"){
                    handleGuardianNotification(msg)
                }

            } catch (e: Exception) {
                // Any parse failure falls back to treating the message as a Guardian one, so
                // non-JSON payloads still reach buildNotificationIntent. An exception thrown by
                // the first handleGuardianNotification call above lands here too and is retried
                // once.
                try {
                    handleGuardianNotification(msg)
                }
                catch (e1:Exception){
                    e1.printStackTrace()
                }
                e.printStackTrace()
            }
        }

    }

    /**
     * The route depends on the activity the Guardian application reports as current. If that is
     * the Guardian activity, the message opens it at once; otherwise a tray notification is
     * posted.
     */
    fun handleGuardianNotification(msg: RemoteMessage) {
        val currentActivity = (application as Guardian).getCurrentActivity()
        // The fully qualified name separates this activity class from the Guardian application
        // class imported above.
        if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
            pushForegroundMessage(msg)
        } else {
            pushBackgroundMessage(msg)
        }
    }

    private fun pushBackgroundMessage(msg: RemoteMessage) {
        Log.e("HANDLE BY =>", "Background thread")

        // The title is fixed, and the body comes only from the notification part, so a data-only
        // message shows no text.
        val notificationBuilder = NotificationCompat.Builder(this, NotificationUtils.channel(this))
            .setSmallIcon(R.drawable.web_bott)
            .setContentTitle("symeNix")
            .setContentText(msg.notification?.body)
            .setAutoCancel(true)

        val intent: Intent? = buildNotificationIntent(msg)


        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
            // PendingIntent, whose extras are replaced by the latest message.
            val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            notificationBuilder.setContentIntent(contentIntent)

            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 0 makes each new background message replace the previous one in the
            // tray instead of stacking.
            notificationManager.notify(0, notificationBuilder.build())
        }
    }

    private fun pushForegroundMessage(msg: RemoteMessage) {
        val intent: Intent? = buildNotificationIntent(msg)
        if (intent != null)
            // The intent carries FLAG_ACTIVITY_NEW_TASK, which is required when starting an
            // activity from a service context.
            startActivity(intent)
    }

    // Returns null when the message has neither a notification nor data
    private fun buildNotificationIntent(msg: RemoteMessage): Intent? {
        val intent = Intent(applicationContext, com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        // This assignment replaces the previous one, so the intent carries FLAG_ACTIVITY_NEW_TASK
        // alone.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = "DISPLAY_MESSAGE"

        var noPayload = true

        if (msg.notification != null) {
            intent.putExtra("alert", msg.notification?.body)
            noPayload = false
        }

        // Every top-level data entry is copied as a string extra. Each key of the JSON in
        // data["data"] is then copied as well, so an inner key overwrites an earlier extra of the
        // same name. Example: data {"data": "{\"alert\":\"Hi\",\"trip_id\":\"7\"}"} gives the
        // extras data (the raw string), alert "Hi" and trip_id "7", and "Hi" replaces any alert
        // taken from the notification body.
        val data = msg.data!!
        if (data.isNotEmpty()) {
            data.forEach {
                intent.putExtra(it.key, it.value)
            }
            // Guardian's alert, push_type and trip_id come inside data["data"], beside the type
            val inner = try { JSONObject(data["data"]) } catch (e: Exception) { JSONObject() }
            // getString turns non-string values such as numbers or nested objects into their text
            // form.
            inner.keys().forEach { intent.putExtra(it, inner.getString(it)) }
            noPayload = false
        }

        if (noPayload)
            return null

        return intent
    }

    /**
     * Silent ringer mode gets neither sound nor vibration.
     */
    private fun playSoundOrVibrate(){
        val audio: AudioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerMode = audio.ringerMode

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL){
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone: Ringtone? = RingtoneManager.getRingtone(applicationContext, uri)
            ringtone?.play()
        }
        else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE){
            (applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                .vibrate(longArrayOf(0, 110, 110, 110), -1)
        }
    }


    /**
     * The result starts as true, so an empty process list reports background. Above KitKat it
     * turns false when any foreground-importance process lists this package; otherwise it compares
     * the top activity of the most recent task.
     */
    fun isAppInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if ( componentInfo?.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * The raw message is broadcast locally under the action "pushNotification" before the tray
     * decision. In the background branch only a log line is written, and no notification is shown.
     */
    private fun handleNotification(msg:String) {
        val pushNotification = Intent("pushNotification")
        pushNotification.putExtra("message", msg)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)
        val notificationUtils = NotificationUtils(applicationContext)
        val resultIntent = Intent(applicationContext, WebViewActivity::class.java)
        resultIntent.putExtra("message",msg)
        // The timestamp is the current local time, formatted as year-month-day hour:minute:second
        // in the default locale.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date())

        if (!NotificationUtils.isAppInBackground(applicationContext)) {
            // app is in foreground, show the notification
            showNotificationMessage(
                applicationContext,
                "56",
                msg,
                timestamp,
                resultIntent
            )
            notificationUtils.playNotificationSound()
        } else {
            Log.e("Firebaase","i am handling it")
        }
    }
    private fun showNotificationMessage(
        context: Context,
        title: String,
        message: String?,
        timeStamp: String,
        intent: Intent
    ) {
        val notificationUtils = NotificationUtils(context)

        // This overwrites any flags already on the intent. NEW_TASK with CLEAR_TASK makes a tap
        // clear the existing task, so the target starts as the only activity in it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent)
    }

    /**
     * title, message, is_background, image, timestamp and type are all required. A missing key
     * throws JSONException, which is caught and logged below, and no notification is shown.
     * is_background is only logged; the branch is chosen by NotificationUtils.isAppInBackground.
     */
    private fun handleDataMessage(data: JSONObject) {
        Log.e(TAG, "push json: $data")


        try {
            val title = data.getString("title")
            val message = data.getString("message")
            val isBackground = data.getBoolean("is_background")
            val imageUrl = data.getString("image")
            val timestamp = data.getString("timestamp")
            val type = data.getString("type")



            Log.e(TAG, "title: $title")
            Log.e(TAG, "message: $message")
            Log.e(TAG, "isBackground: $isBackground")
            Log.e(TAG, "imageUrl: $imageUrl")
            Log.e(TAG, "timestamp: $timestamp")
            Log.e(TAG,"type: $type")

            // Both branches pick the target and the notification style the same way. Only the
            // foreground branch then plays the NotificationUtils sound, on top of the earlier
            // playSoundOrVibrate.
            if (!NotificationUtils.isAppInBackground(applicationContext)) {
                var target: Class<*>? = null
                // Only the exact type "Shoolini" opens WebViewActivity; "Notification" opens
                // ShooliniNotification. The message text travels as the "message" extra.
                if (type.equals("Shoolini"))
                    target = WebViewActivity::class.java
                else
                    target = ShooliniNotification::class.java

                var resultIntent = Intent(applicationContext, target)
                resultIntent.putExtra("message", message)

                // An empty image string gives a plain notification. Any other value is passed on
                // as the URL for a big-image notification.
                if (TextUtils.isEmpty(imageUrl)) {
                    Log.e("i am here", "yes")
                    showNotificationMessage(
                        applicationContext,
                        title,
                        message,
                        timestamp,
                        resultIntent
                    )
                } else {
                    Log.e("i am here", "no")
                    showNotificationMessageWithBigImage(
                        applicationContext,
                        title,
                        message,
                        timestamp,
                        resultIntent,
                        imageUrl
                    )
                }
                NotificationUtils(applicationContext).playNotificationSound()
            } else {
                // app is in background, show the notification in notification tray
                var target: Class<*>? = null
                if (type.equals("Shoolini"))
                    target = WebViewActivity::class.java
                else
                    target = ShooliniNotification::class.java

                var resultIntent = Intent(applicationContext, target)
                resultIntent.putExtra("message", message)

                // check for image attachment
                if (TextUtils.isEmpty(imageUrl)) {
                    Log.e("i am here", "yes")
                    showNotificationMessage(
                        applicationContext,
                        title,
                        message,
                        timestamp,
                        resultIntent
                    )
                } else {
                    Log.e("i am here", "no")
                    showNotificationMessageWithBigImage(
                        applicationContext,
                        title,
                        message,
                        timestamp,
                        resultIntent,
                        imageUrl
                    )
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * This uses the same flag handling as showNotificationMessage but calls
     * NotificationUtils.showNotification, which also takes the image URL.
     */
    private fun showNotificationMessageWithBigImage(
        context: Context,
        title: String,
        message: String,
        timeStamp: String,
        intent: Intent,
        imageUrl: String
    ) {
        val notificationUtils = NotificationUtils(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils.showNotification(title, message, timeStamp, intent, imageUrl)
    }
}
