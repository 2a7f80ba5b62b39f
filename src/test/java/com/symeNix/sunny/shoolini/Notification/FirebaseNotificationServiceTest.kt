/*
 * Checks what FirebaseNotificationService does with data pushes, with each push delivered by
 * calling onMessageReceived on a freshly created service. Each test looks up the notification
 * posted under a given id, checks that it uses a registered channel, and reads the intent its tap
 * would start. News pushes are built from one JSON template whose image field chooses between a
 * picture notification under id 101 and a text notification under id 100. Guardian pushes either
 * post a notification under id 0 or, while the Guardian screen is open, start it directly so it
 * shows a dialog.
 */
package com.symeNix.sunny.shoolini.Notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Utils.BackgroundService
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.LocalServers
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FirebaseNotificationServiceTest {
    /**
     * These are getters, so every use looks up the current application and its
     * NotificationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /** Delivers a data push (the JSON under data["data"]) as the push service would. */
    private fun push(json: String, body: String? = null) =
        Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("data" to json), body?.let { RemoteMessage.Notification(it) }))

    /**
     * Builds a news push of the given type; an empty image asks for a text-only notification.
     */
    private fun news(type: String, image: String) =
        """{"type":"$type","title":"Exam","message":"Results are out","is_background":false,"image":"$image","timestamp":"2020-01-02 10:00:00"}"""

    /** The notification under id, checked to show through an existing channel, and the intent its tap starts. */
    private fun posted(id: Int): Pair<Notification, Intent> {
        // Returns null when nothing was posted under this id, which the next line turns into a
        // failure that names the id.
        val n = shadowOf(nm).getNotification(id)
        assertNotNull("no notification $id", n)
        // A notification posted to a channel that does not exist would not show on Android 8 and
        // later, so the channel is checked too.
        assertNotNull(nm.getNotificationChannel(n.channelId))
        // The pending intent's saved intent is what a tap would start.
        return n to shadowOf(n.contentIntent).savedIntent
    }

    @Test
    fun shooliniPushPostsATextNotificationOpeningTheWebView() {
        push(news("Shoolini", ""))
        val (n, tap) = posted(100)
        assertEquals("Exam", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Results are out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(WebViewActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun picturePushShowsThePictureOrElseTheText() {
        // These bytes are the picture the local server serves.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/p.png") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
        server.start()
        val site = "http://127.0.0.1:${server.address.port}"
        // The finally block stops the server even when an assertion fails.
        try {
            push(news("Notification", "$site/p.png"))
            // A picture that loads is posted under id 101 with EXTRA_PICTURE set.
            val (big, tap) = posted(101)
            assertNotNull(big.extras.get(Notification.EXTRA_PICTURE))
            assertEquals(ShooliniNotification::class.java.name, tap.component!!.className)
            // A path the server has no handler for, and a value that is not a URL, must both fall
            // back to the text notification.
            for (bad in listOf("$site/gone.png", "not a picture")) {
                // Clearing first means posted(100) can only find the notification from this push.
                nm.cancelAll()
                push(news("Notification", bad))
                // bad is the assertion message, so a failure names the input that caused it.
                assertEquals(bad, "Results are out", posted(100).first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun guardianPushNotifiesOrOpensTheGuardianScreen() {
        val json = """{"type":"myGuardian","alert":"Asha asks you to watch her trip","push_type":"WATCH_REQUEST","trip_id":"7"}"""
        // The notification body is passed as well, and the notification is posted under id 0.
        push(json, "Asha asks you to watch her trip")
        val tap = posted(0).second
        assertEquals("DISPLAY_MESSAGE", tap.action)
        assertEquals(Guardian::class.java.name, tap.component!!.className)
        assertEquals("WATCH_REQUEST", tap.getStringExtra("push_type"))
        assertEquals("7", tap.getStringExtra("trip_id"))

        // The screen binds BackgroundService as the system would hand it over, then is current
        LocalServers.start()
        val background = Robolectric.buildService(BackgroundService::class.java).create().get()
        // Registers the service binder before Guardian binds it in onCreate.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BackgroundService::class.java), background.onBind(null))
        val screen = Robolectric.buildActivity(Guardian::class.java).setup()
        // Drops the activities recorded during setup, so the next one popped comes from the push.
        shadowOf(app).clearNextStartedActivities()
        push(json) // no notification body: the alert comes from data["data"] alone
        val started = shadowOf(app).nextStartedActivity
        assertEquals("DISPLAY_MESSAGE", started.action)
        // Hands the started intent to the open screen, then pauses and resumes it.
        screen.newIntent(started).pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The message is shown in the latest alert dialog, whose custom view is a TextView.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("symeNix Guardian Notification", dialog.title.toString())
        assertEquals("Asha asks you to watch her trip", (dialog.view as TextView).text.toString())
    }
}
