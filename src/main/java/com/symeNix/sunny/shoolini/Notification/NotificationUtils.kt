/*
 * Builds and posts the app's push notifications, and registers the device's messaging token with a
 * server. showNotification is the entry point. It attaches a PendingIntent to the given Intent and
 * makes sure the "shoolini" channel exists. It then picks a picture notification when the image
 * URL validates and downloads, and falls back to a text-only inbox notification otherwise. Both
 * display paths parse the same timestamp format into the shown time and post under fixed IDs. The
 * companion object holds static helpers: clearing the tray, a foreground check, and
 * sendAdditionalDataToServer, which posts the stored user name and phone identifier with the token
 * through the shared Volley queue.
 */
package com.symeNix.sunny.shoolini.Notification

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Patterns

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Wraps a Context used for resources, the package name and system services; every instance method
 * depends on it.
 */
class NotificationUtils(var context: Context) {
    /**
     * Plays the packaged raw sound resource named "iphone" as a ringtone; any failure is only
     * printed, so the call never throws.
     */
    fun playNotificationSound() {
        try {
            val notification =
                Uri.parse("android.resource://" + context.packageName + "/raw/iphone")
            val r = RingtoneManager.getRingtone(context, notification)
            r.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses timeStamp using the default time zone and locale into epoch milliseconds; input that
     * does not fit the pattern, such as "12:30", is printed and yields 0, which then becomes the
     * notification's shown time.
     */
    fun getTimeMilliSec(timeStamp: String): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var milliseconds: Long = 0
        try {
            val date = format.parse(timeStamp)
            milliseconds = date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return milliseconds
    }

    /**
     * Showing notification with text and image
     */
    fun showBigNotification(
        bitmap: Bitmap,
        mBuilder: NotificationCompat.Builder,
        @DrawableRes icon: Int,
        title: String,
        msg: String?,
        timeStamp: String,
        pendingResult: PendingIntent,
        soundUri: Uri?
    ) {
        // msg is rendered from HTML to plain text for the expanded summary, while the collapsed
        // content text below gets msg unchanged.
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        bigPictureStyle.setSummaryText(Html.fromHtml(msg).toString())
        bigPictureStyle.bigPicture(bitmap)
        // Where a builder setter is called twice, the later call wins: the shown time comes from
        // the parsed timeStamp and the status-bar icon is R.drawable.web, while icon is still
        // decoded as the large icon.
        val notification: Notification = mBuilder
            .setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pendingResult)
                .setSound(soundUri)
                .setStyle(bigPictureStyle)
                .setWhen(getTimeMilliSec(timeStamp))
                .setSmallIcon(R.drawable.web)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, icon))
                .setContentText(msg)
                .build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // ID 101 is fixed, so each new picture notification replaces the previous one; text-only
        // ones use 100 and do not collide with it.
        notificationManager.notify(101, notification)
    }

    /**
     * Downloads push notification image before displaying it in
     * the notification tray
     */
    fun getBitmapFromURL(imageUrl: String): Bitmap? {
        // Returns null for a malformed URL or any I/O failure, letting showNotification fall back
        // to text; decodeStream can also yield null for data that is not an image. The finally
        // block closes the stream and connection even when decoding fails.
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            try { BitmapFactory.decodeStream(input) } finally { input.close(); connection.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Showing notification with text only
     */
    fun showSmallNotification(
        mBuilder: NotificationCompat.Builder,
        @DrawableRes icon: Int,
        title: String,
        msg: String?,
        timeStamp: String,
        pendingResult: PendingIntent,
        soundUri: Uri?
    ) {
        // Vibration pattern for the text-only path: wait 500 ms, then vibrate 700 ms.
        val vibrate = longArrayOf(500, 700)
        val inboxStyle = NotificationCompat.InboxStyle()
        Log.e("msg", msg.orEmpty())
        // The inbox style holds this single line, so the expanded view shows just the message.
        inboxStyle.addLine(msg)
        val notification: Notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pendingResult)
                .setSound(soundUri)
                .setVibrate(vibrate)
                .setStyle(inboxStyle)
                .setWhen(getTimeMilliSec(timeStamp))
                .setSmallIcon(R.drawable.web)
                .setContentText(msg)
                .build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed ID 100 means a new text-only notification replaces the previous one.
        notificationManager.notify(100, notification)
    }

    /**
     * Shows a big notification when a valid image URL is given, otherwise a text-only one
     */
    fun showNotification(
        title: String,
        msg: String?,
        timeStamp: String,
        intent: Intent,
        imageUrl: String?
    ) {
        Log.e("Reached here", msg.orEmpty())

        // Null or empty messages are dropped before anything is built or shown.
        if (TextUtils.isEmpty(msg)) return
        // CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing instance of the target activity
        // at the top of its task instead of stacking a new one.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and
        // replaces it, so only the latest one stays live.
        val resultPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

        // channel() creates the channel before the builder needs its ID on Android 8 and later.
        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channel(context))
        val alarmSound =
            Uri.parse("android.resource://" + context.packageName + "/raw/iphone")
        // The picture path needs a URL longer than four characters that matches WEB_URL; "abc" or
        // a null imageUrl goes straight to the text-only branch.
        if (imageUrl != null && imageUrl.length > 4 && Patterns.WEB_URL.matcher(imageUrl)
                    .matches()
            ) {
                // If the download or decode returns null, the elvis branch shows the text-only
                // notification, so a message is still posted.
                getBitmapFromURL(imageUrl)?.let {
                    showBigNotification(
                        it,
                        mBuilder,
                        R.drawable.web_bot,
                        title,
                        msg,
                        timeStamp,
                        resultPendingIntent,
                        alarmSound
                    )
                } ?: showSmallNotification(
                    mBuilder,
                    R.drawable.web_bot,
                    title,
                    msg,
                    timeStamp,
                    resultPendingIntent,
                    alarmSound
                )
        } else {
            showSmallNotification(
                mBuilder,
                R.drawable.web_bot,
                title,
                msg,
                timeStamp,
                resultPendingIntent,
                alarmSound
            )
        }
    }

    /**
     * Showing notification with text only
     */
    fun showNotificationMessage(
        title: String,
        msg: String?,
        timeStamp: String,
        intent: Intent
    ) {
        // Passing null for imageUrl forces the text-only branch of showNotification.
        showNotification(title, msg, timeStamp, intent, null)
    }

    companion object {
        /** Android 8+ shows notifications only through a channel; this one is made on first use */
        fun channel(context: Context): String {
            // Creating a channel whose ID already exists does not add a second one, so this may
            // run before every notification; below Android 8 the ID is just returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel("shoolini", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
            return "shoolini"
        }

        fun clearNotifications(context: Context) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes every notification this app has posted, including those under IDs 100 and
            // 101.
            notificationManager.cancelAll()
        }

        /**
         * Method checks if the app is in background or not
         */
        fun isAppInBackground(context: Context): Boolean {
            // Starts as background and flips to false only on a positive match.
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // On newer versions, the app counts as foreground when any foreground-importance
                // process lists this package.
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
                // On older versions, only the top activity of the most recent task is checked.
                val taskInfo = am.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity
                if (componentInfo?.packageName == context.packageName) {
                    isInBackground = false
                }
            }
            return isInBackground
        }

        fun sendAdditionalDataToServer(context: Context, fcmToken: String) {

            val imeiNumber =
                IMEINumber(
                    context
                )
            val userName =
                UserName(
                    context
                )

            // An empty token means nothing is sent, though both identifiers have already been
            // read.
            if (fcmToken != "") {
                sendData(imeiNumber, fcmToken, userName, context)
            }
        }

        private fun sendData(
            imeiNumber: String,
            fcmToken: String,
            userName: String?,
            context: Context,
        ) {
            Log.e("Inside uploading", "yes")
            val postRequest: StringRequest =
                object : StringRequest(
                    Request.Method.POST,
                    "https://portal.example/api/store_fcm_details.php",
                    Response.Listener<String> { response ->
                        Log.e("Inside uploading", response)
                        // Only a successful response records REQUEST = true in the "default"
                        // preferences; on error the flag stays as it was.
                        val preferences = context.getSharedPreferences(
                            "default",
                            Context.MODE_PRIVATE
                        )
                        val editor = preferences.edit()
                        editor.putBoolean("REQUEST", true)
                        editor.apply()
                    },
                    Response.ErrorListener { error: VolleyError ->
                        error.printStackTrace()
                    }
                ) {

                    // Volley sends these as a form-encoded POST body; "updte" is always "1", and a
                    // null user name goes out as "Error".
                    override fun getParams(): Map<String, String> {
                        val params: MutableMap<String, String> =
                            HashMap()
                        params["username"] = userName ?: "Error"
                        params["imei_number"] = imeiNumber
                        params["fcm_token"] = fcmToken
                        params["updte"] = "1"
                        return params
                    }
                }
            // Every upload goes through the app's one request queue.
            VolleySingleton.getInstance(context.applicationContext).addToRequestQueue(postRequest)
        }

        private fun UserName(context: Context): String? {
            val preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE)
            // Returns the stored USERNAME, or the literal text "null" when none was saved.
            return preferences.getString("USERNAME", "null")
        }

        private fun IMEINumber(context: Context): String {
            // Stays as this text when READ_PHONE_STATE is not granted or any exception is thrown,
            // since the catch ignores it.
            var imei = "Permissions not granted"
            try {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // On Android 8 and later the imei property is used; the elvis fallback belongs
                    // only to the deviceId branch used on older versions.
                    imei =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei else telephonyManager.deviceId
                            ?: "00000000"
                }
            } catch (ignored: java.lang.Exception) {
            }
            return imei
        }

        private fun macAddress(context: Context): String {
            val wifiManager: WifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager
            // Returns the MAC address reported by the current Wi-Fi connection info, or an empty
            // string when it is null.
            val wifiInfo = wifiManager.connectionInfo
            return wifiInfo.macAddress ?: ""
        }
    }
}
