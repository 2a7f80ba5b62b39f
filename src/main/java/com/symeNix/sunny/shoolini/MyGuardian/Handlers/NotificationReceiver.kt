package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.content.Intent

/**
 * Both arguments are nullable, so implementers must handle a missing intent or message body.
 */
interface NotificationReceiver {
    fun notificationReceived(payload: Intent?)
    fun updateGuardianIcons(messageBody: String?)
}
