// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService and RemoteMessage: no Firebase server reaches this
// machine, so a RemoteMessage is built from a data map and handed to the service's onMessageReceived (a token to
// onNewToken) by the caller, e.g. a test.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String?) {}

    open fun onMessageReceived(msg: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val body: String?)
}
