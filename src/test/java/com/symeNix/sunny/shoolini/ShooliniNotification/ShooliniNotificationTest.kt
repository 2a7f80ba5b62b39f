/*
 * Opens the notification archive screen as each value of CURRENT_NOTIFICATION_USER, with the value
 * removed for the no-type case. It waits until the screen's progress dialog closes, then reads the
 * listed titles. One test checks the listing for each user type along with an HTML body's text and
 * link; the other runs the load with every connection refused and expects an empty list and a
 * toast.
 */
package com.symeNix.sunny.shoolini.ShooliniNotification

import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import com.symeNix.sunny.shoolini.offline
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShooliniNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts the servers before each test.
     */
    @Before
    fun setUp() = server.LocalServers.start()

    /** Opens the archive as [type] and waits until its answer has been listed. */
    private fun open(type: String?): RecyclerView {
        // commit() writes synchronously, so the type is stored before the screen reads it.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit()
            .apply { if (type == null) remove("CURRENT_NOTIFICATION_USER") else putString("CURRENT_NOTIFICATION_USER", type) }.commit()
        val list = Robolectric.buildActivity(ShooliniNotification::class.java).setup().get().findViewById<RecyclerView>(R.id.notification_recyclerView)
        // The latest dialog is the progress dialog shown while the archive loads.
        val progress = ShadowDialog.getLatestDialog()
        idleUntil("the list", 15_000) { !progress.isShowing }
        // Gives the list 100 ms more to lay out its rows, then checks that loading has not
        // restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue("still loading", !progress.isShowing)
        return list!!
    }

    /**
     * Joins the shown titles with "|" in row order.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).joinToString("|") { list.getChildAt(it).findViewById<TextView>(R.id.notification_label).text }

    @Test
    fun listsTheArchiveForTheUserTypeWithHtmlBodiesAndLinks() {
        // Each user type gets its own list, which always starts with the shared item.
        assertEquals("Campus open|Exam form", titles(open("user")))
        assertEquals("Campus open|Faculty meeting", titles(open("emp")))
        val list = open(null)
        assertEquals("Campus open", titles(list))
        val body = list.getChildAt(0).findViewById<TextView>(R.id.notification_desc)
        // The HTML is rendered to plain text, and its link is kept as a single URLSpan.
        assertEquals("The campus reopens on Monday. Calendar", body.text.toString())
        assertEquals("https://portal.example/calendar", (body.text as Spanned).getSpans(0, body.length(), URLSpan::class.java).single().url)
        assertTrue(body.movementMethod is LinkMovementMethod)
    }

    @Test
    fun withNoNetworkItSaysNoNotificationIsAvailable() {
        // Offline, the list stays empty.
        offline { assertEquals(0, open("user").childCount) }
        assertEquals("No notification available at this moment", ShadowToast.getTextOfLatestToast())
    }
}
