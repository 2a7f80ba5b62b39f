package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.content.Intent

/**
 * Receives a push intent for the screen and the watchers reply for the guardian bubbles.
 */
interface NotificationReceiver {
    fun notificationReceived(payload: Intent)
    fun updateGuardianIcons(messageBody: String)
}
