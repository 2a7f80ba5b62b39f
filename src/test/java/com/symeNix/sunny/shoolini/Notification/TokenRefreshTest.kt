/*
 * Signs a member up through TaskManager, then gives each of the two push services a new token
 * through onNewToken. It checks that the token is stored in both preference files and that each
 * service reports it as pushed to the server.
 */
package com.symeNix.sunny.shoolini.Notification

import android.preference.PreferenceManager
import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager
import com.symeNix.sunny.shoolini.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.LocalServers

@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    /**
     * Sets a 15-second limit for each wait.
     */
    private fun waitFor(what: String, done: () -> Boolean) = idleUntil(what, 15_000, cond = done)

    @Test
    fun newTokenIsStoredAndReachesTheGuardianServer() {
        LocalServers.start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        var reply: String? = null
        // Uses an empty session token because no session exists before sign-up.
        TaskManager("", "signUp", object : AsyncCallback {
            override fun onTaskCompleted(response: String?) { reply = response ?: "no answer" }
        }).execute("", "Asha", "9876500001", "asha@example.com", "Solan", "", "female", "user")
        waitFor("sign-up") { reply != null }
        // Stores the server's user_id for the token push to use.
        prefs.edit().putString("user_id", JSONObject(reply!!).getString("user_id")).apply()

        for (service in listOf(FirebaseNotificationService::class.java, FirebaseIntegration::class.java)) {
            val token = "token-of-" + service.simpleName
            // The flag is reset before each service, so each one has to set it again on its own.
            prefs.edit().putBoolean("is_token_pushed", false).apply()
            Robolectric.buildService(service).create().get().onNewToken(token)
            // The token is written to the "default" file under FCM_TOKEN and to the default
            // preferences under push_token.
            assertEquals(token, app.getSharedPreferences("default", 0).getString("FCM_TOKEN", null))
            assertEquals(token, prefs.getString("push_token", null))
            waitFor("token pushed by ${service.simpleName}") { prefs.getBoolean("is_token_pushed", false) }
        }
    }
}
