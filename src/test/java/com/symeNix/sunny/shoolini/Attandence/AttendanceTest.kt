/*
 * Drives Attendance end to end under Robolectric against local servers started before each test.
 * Location comes from a simulated GPS fix delivered through AttendanceGoogleService, and photos
 * come from the PhotoCamera shadow. Each server reply is read from the latest toast. The tests
 * cover hostel students inside and outside their area, day scholars and employees, and the
 * first-mark dialog of today's lectures with its hand-off to the home screen. They also cover
 * recreating the screen with that dialog open, and the service dropping its location updates when
 * destroyed.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.Manifest
import android.content.Context
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.symeNix.sunny.shoolini.JavaAndJavaScriptInterface
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AttendanceTest.PhotoCamera::class])
class AttendanceTest {
    /** Robolectric's camera takes empty pictures: this one hands the code a few JPEG bytes. */
    @Implements(Camera::class)
    class PhotoCamera : ShadowCamera() {
        /**
         * The replacement callback ignores the data Robolectric supplies and hands the real jpeg
         * callback fixed bytes, so the photo upload has content.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) =
            super.takePicture(shutter, raw, Camera.PictureCallback { _, cam -> jpeg!!.onPictureTaken(byteArrayOf(-1, -40, -1, -39), cam) })
    }

    /**
     * Getters re-read the application on each use, so every test sees its own run's instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("default", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The replies asserted below come from these local servers.
        server.LocalServers.start()
        // Permissions are granted and GPS is enabled before any activity is built, so Attendance
        // goes straight to its location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Idles the main looper through idleUntil until the condition holds, and fails after 20
     * seconds with the given label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = idleUntil(what, 20_000, cond = cond)

    /** Opens Attendance and lets the location service it started report a fix at lat, lng. */
    private fun attendance(lat: Double, lng: Double, intent: android.content.Intent? = null): Attendance {
        // Drains services queued by earlier activities, so the nextStartedService read below
        // belongs to this activity.
        while (shadowOf(app).nextStartedService != null) Unit
        val a = Robolectric.buildActivity(Attendance::class.java, intent).setup().visible().get()
        val service = shadowOf(app).nextStartedService
        // The activity must have started AttendanceGoogleService. The test then creates the
        // service itself from that same intent.
        assertEquals(AttendanceGoogleService::class.java.name, service.component!!.className)
        Robolectric.buildService(AttendanceGoogleService::class.java, service).create()
        // Idling lets the service register its location listener. Without a listener, the
        // simulated fix below would reach no one.
        shadowOf(Looper.getMainLooper()).idle()
        // The fix gets the current time and an 8 m accuracy.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        })
        // The search overlay closing is the sign that the activity received the fix.
        waitFor("the fix closes the search overlay") { a.findViewById<View>(R.id.gps_dim_layout).visibility == View.GONE }
        return a
    }

    /**
     * The code defaults to empty for hostel students. Resetting the toasts lets reply see only
     * what this click produces.
     */
    private fun mark(a: Attendance, code: String = "") {
        a.findViewById<EditText>(R.id.faculty_code).setText(code)
        ShadowToast.reset()
        a.findViewById<View>(R.id.mark_attendance).performClick()
    }

    private fun reply(a: Attendance): String {
        // A reply counts as complete once a toast has shown and the mark button is enabled again.
        // The tests expect "1" for an accepted mark and "0" for an unknown code.
        waitFor("the server's reply") { ShadowToast.shownToastCount() > 0 && a.findViewById<View>(R.id.mark_attendance).isEnabled }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun postsPhotoAndFixForEachKindOfUserAndAsksWhyWhenOutsideTheHostel() {
        // a hostel student: the stored gethostelsData reply gives the hostel circle
        prefs.edit().putString("CURRENT_NOTIFICATION_USER", "user").putString("ATTENDANCE_AREA",
            """{"hostel_id":"2","hostels":[{"id":"2","latitude":"30.8641","longitude":"77.1203","diameter":"150"}],""" +
                """"hosteler":1,"hostelAttendanceOpen":1,"student_id":"501"}""").commit()
        // Built without any simulated fix, so the screen is still searching when marked.
        val early = Robolectric.buildActivity(Attendance::class.java).setup().visible().get()
        waitFor("searching overlay") { early.findViewById<View>(R.id.gps_dim_layout).visibility == View.VISIBLE }
        mark(early)
        assertEquals("Searching for your location. Please wait", ShadowToast.getTextOfLatestToast())
        // Moves the counter forward instead of waiting, and the GPS warning dialog must then open.
        early.searchingCounter = 58 // a minute without a fix
        waitFor("GPS warning") { early.warningDialog?.isShowing == true }

        // A fix at the centre of the stored hostel circle is accepted.
        val inside = attendance(30.8641, 77.1203)
        mark(inside)
        assertEquals("1", reply(inside))

        // 2 km away: a reason is asked for; retry searches again, confirm posts with the reason
        val outside = attendance(30.88, 77.12)
        // This fix is outside the circle, so instead of posting, the screen opens a dialog asking
        // for a reason.
        mark(outside)
        waitFor("outside dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Retry drops the fix, leaving new_location null, and brings the search overlay back.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.warning_retry).performClick()
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast())
        assertNull(outside.new_location)
        waitFor("searching again") { outside.findViewById<View>(R.id.gps_dim_layout).visibility == View.VISIBLE }
        // Finishing frees the way for the fresh activity and service built by the next attendance
        // call.
        outside.finish()
        val again = attendance(30.88, 77.12)
        mark(again)
        waitFor("outside dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.warning_reason).setText("Hospital visit")
        // Confirming with a reason closes the dialog and posts the mark.
        dialog.findViewById<View>(R.id.warning_confirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("1", reply(again))

        // a day scholar types the admission number, an employee the employee code
        prefs.edit().remove("ATTENDANCE_AREA").commit()
        val day = attendance(30.8634, 77.1197)
        mark(day, "gf201902")
        assertEquals("1", reply(day))
        // Switching the stored user kind to "emp" makes the typed value an employee code.
        prefs.edit().putString("CURRENT_NOTIFICATION_USER", "emp").commit()
        val emp = attendance(30.8634, 77.1197)
        mark(emp, "emp1002")
        assertEquals("1", reply(emp))
        // The server rejects an unknown employee code with "0".
        mark(emp, "EMP0000")
        assertEquals("0", reply(emp))
    }

    @Test
    fun morningReplyShowsTodaysLecturesAndClosingItShowsMyAttendance() {
        val home = Robolectric.buildActivity(WebViewActivity::class.java).setup().visible()
        val web = home.get().findViewById<WebView>(R.id.shoolini_web_view)
        // the portal page reports an employee session with attendance enabled
        (shadowOf(web).getJavascriptInterface("AndroidHandler") as JavaAndJavaScriptInterface).javaScriptCallFinished("11&EMP1001&1")
        // One second of looper time lets the reported session reach the bottom navigation before
        // the attendance item is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.get().findViewById<View>(R.id.action_attendance).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Attendance::class.java.name, opened.component!!.className)
        // The home screen is paused and stopped as it would be behind Attendance, and it is
        // restarted after Attendance closes.
        home.pause().stop()

        val a = attendance(30.8634, 77.1197, opened)
        mark(a, "EMP1001")
        assertEquals("1", reply(a))
        // The first mark of the day opens TodayFragment's dialog.
        waitFor("today's dialog") { a.todayFragment?.dialog?.isShowing == true }
        val today = a.todayFragment!!.dialog!!
        assertEquals("First attendance", today.findViewById<TextView>(R.id.last_year).text)
        val lectures = today.findViewById<ListView>(R.id.my_lecture_list)
        assertEquals(1, lectures.adapter.count)
        // The single lecture row joins the subject code and the room with a dash.
        assertEquals("CS401-Room 110", lectures.adapter.getView(0, null, lectures).findViewById<TextView>(R.id.subject_code).text)
        today.findViewById<View>(R.id.close_dialog).performClick()
        // Closing the dialog also finishes Attendance.
        waitFor("attendance closes") { a.isFinishing }
        home.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Back on the home screen, the web view has loaded the employee attendance page and
        // IS_FRAG has been cleared.
        assertEquals("https://my.shooliniuniversity.com/employee/my_attendance.php", shadowOf(web).lastLoadedUrl)
        assertFalse(prefs.getBoolean("IS_FRAG", true))

        // the second mark of the day is the evening one: no dialog, the home screen is told through IS_FRAG
        val evening = attendance(30.8634, 77.1197)
        mark(evening, "EMP1001")
        assertEquals("1", reply(evening))
        assertTrue(prefs.getBoolean("IS_FRAG", false))
        assertNull(evening.todayFragment)
    }

    @Test
    fun rotatingWithTodaysDialogKeepsAttendanceOpen() {
        val controller = Robolectric.buildActivity(Attendance::class.java).setup()
        // The dialog is shown directly and the looper idled so it is committed before the activity
        // is recreated as on rotation. After that, IS_FRAG must still be false.
        TodayFragment.instance().show(controller.get().supportFragmentManager, "info")
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        assertFalse(prefs.getBoolean("IS_FRAG", false))
    }

    @Test
    fun stoppedLocationServiceAsksForNoMoreFixes() {
        val service = Robolectric.buildService(AttendanceGoogleService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Creating the service alone registers location listeners, and destroying it must remove
        // every one of them.
        assertTrue(manager.locationUpdateListeners.isNotEmpty())
        service.destroy()
        assertTrue(manager.locationUpdateListeners.isEmpty())
    }
}
