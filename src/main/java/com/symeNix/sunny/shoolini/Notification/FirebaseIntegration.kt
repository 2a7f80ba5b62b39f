package com.symeNix.sunny.shoolini.Notification

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian

class FirebaseIntegration : FirebaseMessagingService() {
    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param token The token used for sending messages to this application instance.
     */

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        storeInPref(token)
        sendTokenToServer(token)
        Log.e("GOT TOKEN", "THE FCM TOKEN WAS REFRESHED")
    }

    private fun storeInPref(s: String?) {
        val sharedPref = applicationContext.getSharedPreferences("default", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor?.putString("FCM_TOKEN", s)
        editor?.apply()
    }

    private fun sendTokenToServer(s: String?) {
        // Stores the token and lets the application send it to the server
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        sp.edit().putString("push_token", s).apply()
        if(sp.getString("push_token", null) != null) {
            (application as Guardian).sendTokenToServer()
        }
    }
}
