package com.symeNix.sunny.shoolini.Dashboard

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.*

@RunWith(RobolectricTestRunner::class)
class BottomSheetFragmentTest {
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
        v.findViewById<Spinner>(R.id.course_apply).setSelection(1)
        assertEquals("Your Query is submitted successfully!", toastAfter(apply))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
        })
        try {
            assertTrue(toastAfter(apply)!!.startsWith("We are experiencing some problem right now!"))
        } finally {
            ProxySelector.setDefault(old)
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
