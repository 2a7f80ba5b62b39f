/*
 * Follows face enrolment from start to finish. The home screen stores keys from the version reply,
 * and the page bridge decides whether the face ID button shows. Tapping the button starts
 * FaceIdActivity, which shows a tooltip, counts down, records a video to a file and uploads it. It
 * then finishes with a toast and a stored success flag, which the home screen removes when it
 * resumes.
 */
package com.symeNix.sunny.shoolini.FaceId

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.symeNix.sunny.shoolini.JavaAndJavaScriptInterface
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaceIdActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Passes idleUntil a 50 ms step and a 30_000 limit.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = idleUntil(what, 30_000, Duration.ofMillis(50), cond)

    /**
     * True for a shown TextView with exactly this text, or for a group holding one. && binds
     * tighter than ||, so the isShown test belongs to the TextView branch.
     */
    private fun shows(v: View, text: String): Boolean = v.isShown && (v as? TextView)?.text?.toString() == text ||
        v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

    @Test
    fun recordsUploadsAndEnrolsTheFaceThenCloses() {
        server.LocalServers.start()
        val prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE)
        val home = Robolectric.buildActivity(WebViewActivity::class.java).setup().visible()
        waitFor("AWS keys from the version reply") { prefs.getString("AWS_ACCESS_KEY", null) != null }
        val faceButton = home.get().findViewById<View>(R.id.face_id)
        val page = shadowOf(home.get().findViewById<WebView>(R.id.shoolini_web_view)).getJavascriptInterface("AndroidHandler") as JavaAndJavaScriptInterface
        page.javaScriptFaceCallFinished("1")
        waitFor("no face ID offered") { faceButton.visibility != View.VISIBLE }
        // A reply of "1" hides the button, while a reply starting with 0 that carries the
        // admission number and user id offers it.
        page.javaScriptFaceCallFinished("0,GF201901,501")
        waitFor("face ID offered") { faceButton.visibility == View.VISIBLE }
        faceButton.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FaceIdActivity::class.java.name, intent.component!!.className)

        val face = Robolectric.buildActivity(FaceIdActivity::class.java, intent).setup().visible().get()
        val root = face.window.decorView
        waitFor("the tour's tooltip") { shows(root, "Record Video") }
        val record = face.findViewById<View>(R.id.record_video)
        record.performClick()
        assertFalse(shows(root, "Record Video"))
        // The first tap only dismissed the tooltip; this second tap starts the countdown.
        record.performClick()
        waitFor("countdown") { shows(root, "10") }
        val progress = face.findViewById<FaceProgressView>(R.id.pgb_progress4)
        waitFor("the upload") { progress.visibility == View.VISIBLE }
        assertTrue(File(face.filesDir, "shoolini_face.mp4").length() > 0)
        waitFor("enrolled") { face.isFinishing }
        assertEquals("Face ID created for GF201901", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("FACE_ID_USER_SUCCESS", false))
        home.pause().resume()
        // Resuming consumes the flag: the key is removed, not set to false.
        assertFalse(prefs.contains("FACE_ID_USER_SUCCESS"))
    }
}
