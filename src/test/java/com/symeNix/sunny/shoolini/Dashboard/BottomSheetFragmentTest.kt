/*
 * Drives the enquiry bottom sheet from the dashboard's enquiry button through its validation
 * order. An empty name and email are rejected first, then a missing course, then the post to the
 * local server succeeds, and finally a post made while offline fails. Each step reads the toast
 * that the apply click produces. The progress dialog is checked to be closed after both the
 * success and the failure.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import com.symeNix.sunny.shoolini.offline
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BottomSheetFragmentTest {
    /**
     * Resetting first makes the count check and the latest text belong to this click alone; a
     * leftover toast from an earlier step would otherwise end the wait at once.
     */
    private fun toastAfter(click: View): String? {
        ShadowToast.reset()
        click.performClick()
        idleUntil("a toast", 15_000) { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theEnquiryNeedsNameEmailAndCourseAndIsPostedToTheServer() {
        server.LocalServers.start()
        val home = Robolectric.buildActivity(DashboardSymeNix::class.java).setup().get()
        home.findViewById<View>(R.id.enquiry_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = home.supportFragmentManager.findFragmentByTag("enquiry") as BottomSheetFragment
        val v = sheet.requireView()
        val apply = v.findViewById<View>(R.id.apply_now)
        assertEquals("Name and Email is required!", toastAfter(apply))
        v.findViewById<EditText>(R.id.fullName_apply).setText("Meera Sharma")
        v.findViewById<EditText>(R.id.email_apply).setText("meera@example.org")
        assertEquals("Please select course", toastAfter(apply))
        // Position 1 is the first entry past the default one, which the earlier toast shows still
        // counts as no course.
        v.findViewById<Spinner>(R.id.course_apply).setSelection(1)
        assertEquals("Your Query is submitted successfully!", toastAfter(apply))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        offline { assertTrue(toastAfter(apply)!!.startsWith("We are experiencing some problem right now!")) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
