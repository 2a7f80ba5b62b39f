/*
 * Exercises the web wrapper activity, which loads the page named by the executeUrl extra and falls
 * back to a fixed campus address without it. It drives the WebView's client callbacks by hand
 * through the Robolectric shadow. A page start shows a progress dialog, a load error swaps in a
 * bundled error page and closes the dialog, and the back key walks the view's history. A second
 * test covers the file chooser result path, the hand-off of downloads to another app, and the
 * two-item bottom navigation.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardWebHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The extra is added only for a non-null url, so open(null) checks the activity with no extra
     * at all.
     */
    private fun open(url: String?) = Robolectric.buildActivity(DashboardWebHandler::class.java,
        Intent(app, DashboardWebHandler::class.java).apply { url?.let { putExtra("executeUrl", it) } }).setup().get()
    private fun web(a: Activity) = a.findViewById<WebView>(R.id.dashboard_web_view)!!

    @Test
    fun loadsThePageShowsTheErrorPageWhenLoadingFailsAndBackWalksHistory() {
        assertEquals("https://campus.example", shadowOf(web(open(null))).lastLoadedUrl)
        val a = open("https://portal.example/market/")
        val view = web(a)
        val w = shadowOf(view)
        assertEquals("https://portal.example/market/", w.lastLoadedUrl)
        w.webViewClient.onPageStarted(view, w.lastLoadedUrl, null)
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        // The error arrives for the page still loading, and the handler is expected to load the
        // asset page in its place.
        w.webViewClient.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", w.lastLoadedUrl)
        assertEquals("file:///android_asset/dashboard_error.html", w.lastLoadedUrl)
        assertFalse(hud.isShowing)
        // Reading one byte proves the error asset is bundled and not empty.
        assertTrue(a.assets.open("dashboard_error.html").use { it.read() } > 0)
        // The pages the user went through: the market page, then a link on it.
        w.pushEntryToHistory("https://portal.example/market/")
        w.pushEntryToHistory("https://portal.example/market/item")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With two history entries, the first back press is consumed and goes back once, leaving
        // nothing behind; the second press must not call goBack again.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, w.goBackInvocations)
        assertFalse(view.canGoBack())
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, w.goBackInvocations)
    }

    @Test
    fun answersTheFileChooserHandsDownloadsOnAndRoutesTheNav() {
        val a = open("https://portal.example/market/")
        val w = shadowOf(web(a))
        val picked = ArrayList<Array<Uri>?>()
        // Returning true tells the WebView the chooser was handled, so the callback must be
        // answered later through the activity result.
        assertTrue(w.webChromeClient.onShowFileChooser(web(a), ValueCallback { picked.add(it) }, null))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT + " */*", pick.intent.action + " " + pick.intent.type)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/fees.pdf")))
        assertEquals("content://docs/fees.pdf", picked.single()!!.single().toString())

        w.downloadListener.onDownloadStart("https://portal.example/files/fees.pdf", "", "", "application/pdf", 10)
        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/files/fees.pdf", download.action + " " + download.dataString)
        // With activity checks on, starting an intent that nothing resolves throws, which is the
        // case the no-app toast covers; the checks are switched off again before the navigation
        // taps.
        shadowOf(app).checkActivities(true)
        w.downloadListener.onDownloadStart("https://portal.example/files/fees.pdf", "", "", "application/pdf", 10)
        assertEquals("No App found to open this kind of file.", ShadowToast.getTextOfLatestToast())

        val nav = a.findViewById<BottomNavigationView>(R.id.custom_nav)
        assertEquals("Home|Notifications", (0 until nav.menu.size()).joinToString("|") { nav.menu.getItem(it).title })
        shadowOf(app).checkActivities(false)
        nav.findViewById<View>(nav.menu.getItem(1).itemId).performClick()
        assertEquals("com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification", shadowOf(app).nextStartedActivity.component!!.className)
        nav.findViewById<View>(nav.menu.getItem(0).itemId).performClick()
        assertTrue(a.isFinishing)
    }
}
