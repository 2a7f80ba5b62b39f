/*
 * Exercises MainCard under Robolectric with native graphics, so bitmaps hold real pixels and the
 * barcode and QR images can be decoded back with ZXing. Local servers answer the card and library
 * requests. The tests cover pull-to-refresh and the refresh button, and the daily QR rebuild in
 * onResume. They also cover bottom navigation, the panel buttons and the module flags that hide
 * them, and scanning a book code. Card flips are driven by taps sent through the activity's own
 * touch dispatch, so SimpleGestureFilter sees them first.
 */
package com.symeNix.sunny.shoolini.Card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.symeNix.sunny.shoolini.About.About
import com.symeNix.sunny.shoolini.Activity.Scanner
import com.symeNix.sunny.shoolini.Activity.ScannerFragment
import com.symeNix.sunny.shoolini.Dashboard.DashboardWebHandler
import com.symeNix.sunny.shoolini.Geo.GeoActivity
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Activity.GuardianSlides
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.TrackMap
import com.symeNix.sunny.shoolini.Utils.Helper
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainCardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same "default" preferences file that Util and Helper write.
     */
    private val prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE)

    @Before
    fun servers() = server.LocalServers.start()

    private fun waitUntil(what: String, cond: () -> Boolean) = idleUntil(what, 20_000, cond = cond)

    /**
     * Copies every pixel into an ARGB array, binarizes it and lets MultiFormatReader detect the
     * format. If no code is found, the reader throws and the test fails.
     */
    private fun decode(bitmap: Bitmap): String {
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, px)))).text
    }

    /**
     * shown decodes the bitmap on an ImageView. stored decodes the Base64 PNG that Util kept in
     * preferences.
     */
    private fun shown(card: MainCard, id: Int) = decode((card.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap)
    private fun stored(key: String) = Base64.decode(prefs.getString(key, ""), Base64.DEFAULT).let { decode(BitmapFactory.decodeByteArray(it, 0, it.size)) }
    private fun text(card: MainCard, id: Int) = card.findViewById<TextView>(id).text.toString()

    /**
     * Event and down times are both now, and the event goes through the activity's
     * dispatchTouchEvent, not the view's. recycle returns the event to Android's pool once it is
     * dispatched.
     */
    private fun touch(card: MainCard, action: Int, x: Float, y: Float) {
        val e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)
        card.dispatchTouchEvent(e); e.recycle()
    }

    /**
     * Taps the centre of the view in window coordinates. Idling 600 ms lets delayed callbacks
     * posted by the tap, such as the detector's tap timeout, run before the assertions.
     */
    private fun tap(card: MainCard, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        touch(card, MotionEvent.ACTION_DOWN, x, y); touch(card, MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun pullToRefreshDrawsTheServerUsersCardWithRealBarcodeAndQr() {
        // The name is stored lower-case. Util upper-cases it, which is why the code and both
        // images read in upper case.
        prefs.edit().putString("MAIN_USERNAME", "gf201901").apply()
        val card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        // With no card generated yet, the screen says so on start.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your card is not generated yet!"))

        // pull the card down through the activity's own touch dispatch (SimpleGestureFilter sees it first)
        val at = IntArray(2).also { card.findViewById<View>(R.id.card_main_refresh).getLocationInWindow(it) }
        val x = at[0] + 50f
        val y = at[1] + 10f
        touch(card, MotionEvent.ACTION_DOWN, x, y)
        // The finger moves down in three steps to 400 px, so the refresh layout sees a real drag
        // rather than a jump.
        for (dy in listOf(40f, 200f, 400f)) touch(card, MotionEvent.ACTION_MOVE, x, y + dy)
        touch(card, MotionEvent.ACTION_UP, x, y + 400f)

        waitUntil("card refreshed") { ShadowToast.getTextOfLatestToast() == "Card refreshed successfully" }
        assertTrue(prefs.getBoolean("CARD_GENERATED", false))
        // The date must be today's, in the same MM/dd/yyyy pattern that Util writes.
        assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(System.currentTimeMillis()), prefs.getString("DATE_GENERATED", null))
        assertEquals("Asha K Verma", text(card, R.id.user_name))
        assertEquals("GF201901", text(card, R.id.user_code))
        assertEquals("Valid Up to 2026-06-30", text(card, R.id.valid_upto))
        assertEquals("gf201901 (Student)", text(card, R.id.name))
        assertEquals("Solan", text(card, R.id.pickup))
        // Both QR images, front and back, must decode to the upper-cased username.
        assertEquals("GF201901", shown(card, R.id.qrImage))
        assertEquals("GF201901", shown(card, R.id.qr_code_back))
    }

    @Test
    fun refreshButtonNeedsLoginReportsErrorsAndCopesWithoutTransportData() {
        // Without MAIN_USERNAME the button only shows a login prompt and sends nothing.
        var card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        card.findViewById<View>(R.id.btn_instagram11_web).performClick()
        assertEquals("Please login first....", ShadowToast.getTextOfLatestToast())

        // The server does not know this user. The error toast appears and CARD_GENERATED stays
        // false.
        prefs.edit().putString("MAIN_USERNAME", "nobody").apply()
        card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        card.findViewById<View>(R.id.btn_instagram11_web).performClick()
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == "Error in creating card..." }
        assertFalse(prefs.getBoolean("CARD_GENERATED", false))

        // GF202002's reply has no transport_data: the front is drawn, the back shows the placeholder
        prefs.edit().putString("MAIN_USERNAME", "gf202002").putString("TRAN_MOB", "old").apply()
        card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        card.findViewById<View>(R.id.btn_instagram11_web).performClick()
        waitUntil("card refreshed") { ShadowToast.getTextOfLatestToast() == "Card refreshed successfully" }
        // The expected name has two spaces because the three name parts are joined with single
        // spaces and the middle one is empty.
        assertEquals("Neha  Rana", text(card, R.id.user_name))
        assertEquals("GF202002", shown(card, R.id.qrImage))
        assertNull(prefs.getString("TRAN_MOB", null))
        // The back hides its label and shows the placeholder drawable, which is compared by class.
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.textView9).visibility)
        assertEquals(card.getDrawable(R.drawable.avail)!!.javaClass, card.findViewById<ImageView>(R.id.qr_code_back).drawable.javaClass)
    }

    @Test
    fun onResumeRebuildsOnlyTheQrAndOnlyOnANewDay() {
        // A generated card dated in the past, with a BAR_CODE value that the rebuild must leave
        // alone.
        prefs.edit().putBoolean("CARD_GENERATED", true).putString("MAIN_USERNAME", "gf201901")
            .putString("BAR_CODE", "kept").putString("DATE_GENERATED", "01/02/2020").apply()
        val controller = Robolectric.buildActivity(MainCard::class.java).setup()
        // On a new day onResume rewrites the QR and the date, and only those.
        waitUntil("QR rebuilt") { prefs.getString("DATE_GENERATED", "") != "01/02/2020" && prefs.contains("QR_CODE") }
        assertEquals("GF201901", stored("QR_CODE"))
        assertEquals("kept", prefs.getString("BAR_CODE", null))

        // The QR is overwritten with a marker so the test can tell whether a same-day resume
        // rebuilds it.
        prefs.edit().putString("QR_CODE", "same day").apply()
        controller.pause().resume()
        // A real sleep followed by an idle lets any background work finish before the test checks
        // that nothing changed.
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("same day", prefs.getString("QR_CODE", null))
    }

    @Test
    fun bottomNavigationRoutesByTitle() {
        var controller = Robolectric.buildActivity(MainCard::class.java).setup()
        var card = controller.get()
        // Clicks the menu item's view inside the bottom navigation, as a user tap would.
        fun pick(id: Int) = card.findViewById<BottomNavigationView>(R.id.custom_nav_web).findViewById<View>(id).performClick()
        // The settings item toggles the panel: the first click opens it and the second closes it.
        pick(R.id.action_settings)
        assertFalse(card.isPanelDown)
        pick(R.id.action_settings)
        assertTrue(card.isPanelDown)
        pick(R.id.action_attendance)
        assertEquals(ShooliniNotification::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        pick(R.id.action_navigation)
        assertEquals(TrackMap::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Checkout without a login toasts and leaves the card open.
        pick(R.id.action_book_issue)
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast())
        assertFalse(card.isFinishing)
        // Home finishes the card.
        pick(R.id.action_home)
        assertTrue(card.isFinishing)

        prefs.edit().putString("MAIN_USERNAME", "gf201901").apply()
        card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        // With a login, checkout sets ISCHECKOUT, opens WebViewActivity and finishes the card.
        pick(R.id.action_book_issue)
        assertTrue(prefs.getBoolean("ISCHECKOUT", false))
        assertEquals(WebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(card.isFinishing)
    }

    @Test
    fun panelButtonsOpenTheirScreensAndModulePrefsHideThem() {
        val card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        fun open(id: Int): String {
            card.findViewById<View>(id).performClick()
            return shadowOf(app).nextStartedActivity.component!!.className
        }
        // The first guardian visit opens the slides. Once FIRST_TIME_GUARDIAN is true, the same
        // button opens Guardian.
        assertEquals(GuardianSlides::class.java.name, open(R.id.btn_sync11_web))
        prefs.edit().putBoolean("FIRST_TIME_GUARDIAN", true).apply()
        assertEquals(Guardian::class.java.name, open(R.id.btn_sync11_web))
        assertEquals(About::class.java.name, open(R.id.btn_device11_web))
        assertEquals(GeoActivity::class.java.name, open(R.id.btn_tree))
        card.findViewById<View>(R.id.market_button).performClick()
        val market = shadowOf(app).nextStartedActivity
        assertEquals(DashboardWebHandler::class.java.name, market.component!!.className)
        // The market button opens the dashboard and passes the page to load in the executeUrl
        // extra.
        assertEquals("https://portal.example/market/", market.getStringExtra("executeUrl"))
        // With every module visible the panel is 120 dp tall.
        assertEquals(Helper.dpToPx(120, card), card.findViewById<View>(R.id.hello11_web).layoutParams.height)

        val modules = listOf("MYGUARDIAN", "MYDEVICE", "MARKET", "GEO", "SCAN", "TRANSPORT")
        // Setting each flag to "0" hides its button and label and shrinks the panel to 60 dp. The
        // transport flag also removes the navigation menu item.
        prefs.edit().apply { modules.forEach { putString("${it}_MODULE_SHOULD_VISIBLE", "0") } }.apply()
        val hidden = Robolectric.buildActivity(MainCard::class.java).setup().get()
        for (id in listOf(R.id.btn_sync11_web, R.id.btn_device11_web, R.id.market_button, R.id.btn_tree, R.id.btn_scan_qr_web,
                R.id.textView88_web, R.id.textView178_web, R.id.market_label, R.id.textView_pdf_web, R.id.scan_label))
            assertEquals(View.GONE, hidden.findViewById<View>(id).visibility)
        assertEquals(Helper.dpToPx(60, hidden), hidden.findViewById<View>(R.id.hello11_web).layoutParams.height)
        assertNull(hidden.findViewById<BottomNavigationView>(R.id.custom_nav_web).menu.findItem(R.id.action_navigation))
    }

    @Test
    fun scanButtonScansABookCodeAndShowsTheLibraryReply() {
        // The scan flow reads USERNAME, not MAIN_USERNAME.
        prefs.edit().putString("USERNAME", "GF201901").apply()
        val card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        card.findViewById<View>(R.id.btn_scan_qr_web).performClick()
        val started = shadowOf(card).nextStartedActivityForResult
        assertEquals(Scanner::class.java.name, started.intent.component!!.className)
        // Hands back a scanned code as Scanner would. The library reply then shows up as a
        // ScannerFragment.
        shadowOf(card).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "B9999").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        waitUntil("library reply") { card.supportFragmentManager.fragments.any { it is ScannerFragment } }
    }

    @Test
    fun tappingEitherSideFlipsTheCardThroughTheGestureFilter() {
        val card = Robolectric.buildActivity(MainCard::class.java).setup().get()
        val front = card.findViewById<View>(R.id.hg)
        val back = card.findViewById<View>(R.id.hg1)
        // Tapping the front shows the back and hides the front, and tapping the back turns the
        // card over again.
        tap(card, front)
        assertEquals(View.VISIBLE, back.visibility)
        assertEquals(View.GONE, front.visibility)
        tap(card, back)
        assertEquals(View.VISIBLE, front.visibility)
    }
}
