/*
 * Covers WebViewActivity, the home screen. It loads the portal and takes module flags from the
 * version reply, or from cached preferences when that call fails. It then shows or hides panel
 * buttons, navigation items and an update dialog to match. Other tests drive the JavaScript bridge
 * that stores the signed-in user and face ID details, the geolocation prompt policy, and QR and
 * book scans. Scan results are delivered through the shadow activity the way zxing's capture
 * screen would return them. Local servers start before each test, and down makes one chosen path
 * fail for the length of a block.
 */
package com.symeNix.sunny.shoolini.Home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.Activity.Scanner
import com.symeNix.sunny.shoolini.Activity.ScannerFragment
import com.symeNix.sunny.shoolini.FaceId.FaceIdActivity
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the same "default" preferences file the app reads, so values written here are what
     * the screen sees.
     */
    private val prefs get() = app.getSharedPreferences("default", Context.MODE_PRIVATE)
    /**
     * Pages under this origin count as the app's own: they load in the WebView and are allowed
     * geolocation.
     */
    private val portal = "https://my.shooliniuniversity.com"

    @Before
    fun servers() = server.LocalServers.start()

    private fun waitFor(what: String, condition: () -> Boolean) = idleUntil(what, 15_000, cond = condition)

    private fun home(user: String = ""): WebViewActivity {
        // Both user keys are committed before setup() runs the activity, so it starts as this
        // user.
        prefs.edit().putString("MAIN_USERNAME", user).putString("USERNAME", user).commit()
        return Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
    }

    private fun WebViewActivity.web() = findViewById<WebView>(R.id.shoolini_web_view)
    private fun WebViewActivity.nav() = findViewById<BottomNavigationView>(R.id.custom_nav_web).menu
    private fun WebViewActivity.tapNav(id: Int) = findViewById<BottomNavigationView>(R.id.custom_nav_web).let { nav ->
        (nav.getChildAt(0) as ViewGroup).getChildAt((0 until nav.menu.size()).first { nav.menu.getItem(it).itemId == id }).performClick()
    }
    private fun WebViewActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Taps a control that starts zxing's capture screen and answers as the scanner would with [text]. */
    private fun scan(home: WebViewActivity, code: Int, text: String, tap: () -> Unit = {}): Intent {
        tap()
        // The capture screen must have been started for a result with the expected request code.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(Scanner::class.java.name, started.intent.component!!.className)
        assertEquals(code, started.requestCode)
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras zxing's capture screen returns.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        return started.intent
    }

    @Test
    fun homeLoadsThePortalAndAppliesTheModuleFlags() {
        val home = home()
        assertEquals(portal, shadowOf(home.web()).lastLoadedUrl)
        // === checks that the page's AndroidHandler is the very object the activity keeps as
        // inter.
        assertTrue(shadowOf(home.web()).getJavascriptInterface("AndroidHandler") === home.inter)
        // This flag is stored once the version reply is handled, so it marks the point where the
        // flags have been applied.
        waitFor("app_version1 reply") { prefs.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", null) == "1" }
        assertTrue(home.shown(R.id.btn_sync11_web) && home.shown(R.id.btn_scan_qr_web) && home.shown(R.id.btn_tree))
        assertEquals(4, home.nav().size())
        assertEquals("indexm.php", prefs.getString("INDEX_PAGE", null))
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog })
    }

    @Test
    fun modulesSwitchedOffAndANewerVersion() {
        // For this user, the version reply switches modules off and reports a newer version.
        val home = home("GF201903")
        waitFor("app_version1 reply") { prefs.getString("SCAN_MODULE_SHOULD_VISIBLE", null) == "0" }
        for (id in listOf(R.id.action_navigation, R.id.action_book_issue, R.id.action_settings)) assertNull(home.nav().findItem(id))
        // The attendance item stays but is disabled, while the other switched-off items are
        // removed.
        assertFalse(home.nav().findItem(R.id.action_attendance).isEnabled)
        for (id in listOf(R.id.btn_instagram11_web, R.id.btn_device11_web, R.id.btn_sync11_web, R.id.market_button, R.id.btn_tree, R.id.btn_scan_qr_web))
            assertFalse(home.shown(id))
        val update = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertEquals("Exit App", update.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The update dialog's negative button, Exit App, finishes the activity once the looper is
        // drained.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun cachedFlagsApplyWhenTheVersionCallFails() {
        prefs.edit().putString("TRANSPORT_MODULE_SHOULD_VISIBLE", "0").putString("MORE_MODULE_SHOULD_VISIBLE", "0")
            .putString("MYCARD_MODULE_SHOULD_VISIBLE", "0").putString("MYDEVICE_MODULE_SHOULD_VISIBLE", "0").commit()
        // Only the version call fails, so the flags cached in preferences decide the layout.
        down("/api/app_version1.php") {
            val home = home()
            waitFor("cached flags") { home.nav().findItem(R.id.action_navigation) == null }
            assertNull(home.nav().findItem(R.id.action_settings))
            // Book issue was not switched off in the cache, so it remains.
            assertTrue(home.nav().findItem(R.id.action_book_issue) != null)
            assertFalse(home.shown(R.id.btn_instagram11_web) || home.shown(R.id.btn_device11_web))
        }
    }

    @Test
    fun attendanceCheckOffersARetryWhenItFails() {
        prefs.edit().putString("CURRENT_NOTIFICATION_USER", "user").commit()
        val home = down("/api/gethostelsData.php") {
            // The activity is created while the attendance call fails, and the wait stays inside
            // the block so the error arrives before the server works again.
            home("GF201901").also { h -> waitFor("error") { h.shown(R.id.retry) } }
        }
        assertEquals("Error in connection! Please try again", home.findViewById<TextView>(R.id.status).text.toString())
        home.findViewById<View>(R.id.retry).performClick()
        // Retrying after the server is back loads attendance: the item is titled Attendance and
        // the loader hides.
        waitFor("attendance") { home.nav().findItem(R.id.action_attendance).title == "Attendance" && !home.shown(R.id.loader) }
    }

    private fun <T> down(path: String, block: () -> T): T {
        // The property names the one path that should fail. finally clears it even if the block
        // throws, so later tests see working servers.
        System.setProperty("local.servers.down", path)
        try {
            return block()
        } finally {
            System.clearProperty("local.servers.down")
        }
    }

    @Test
    fun panelAndNavOpenTheModules() {
        val home = home()
        // Each call consumes the next started intent and gives the simple class name of its
        // activity.
        val opened = { shadowOf(home).nextStartedActivity.component!!.className.substringAfterLast('.') }
        for ((id, screen) in listOf(R.id.btn_instagram11_web to "MainCard", R.id.btn_device11_web to "About",
                R.id.btn_sync11_web to "GuardianSlides", R.id.btn_tree to "GeoActivity", R.id.market_button to "DashboardWebHandler")) {
            home.findViewById<View>(id).performClick()
            assertEquals(screen, opened())
        }
        home.tapNav(R.id.action_attendance)
        assertEquals("ShooliniNotification", opened())
        // Before the navigation tap, the test grants the location permissions, installs the
        // services package and enables GPS; the idle lets any posted step start the map screen.
        shadowOf(app).grantPermissions(*home.permissionsRequired)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        home.tapNav(R.id.action_navigation)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("TrackMap", opened())
        home.tapNav(R.id.action_book_issue)
        // Book issue refuses without a signed-in user, and home() left the user name empty.
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyPortalPagesGetTheLocation() {
        val chrome = shadowOf(home().web()).webChromeClient
        val allowed = mutableListOf<Boolean>()
        val answer = GeolocationPermissions.Callback { _, allow, _ -> allowed.add(allow) }
        chrome.onGeolocationPermissionsShowPrompt("$portal/", answer)
        chrome.onGeolocationPermissionsShowPrompt("https://example.org/", answer)
        // The callbacks arrive in prompt order: the portal page is allowed and the other origin is
        // refused.
        assertEquals(listOf(true, false), allowed)
    }

    @Test
    fun shuttleOpensWhenThePlayServicesPackageCannotBeRead() {
        val home = home()
        shadowOf(app).grantPermissions(*home.permissionsRequired)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The services package is never installed here, yet the navigation tap still opens the map
        // screen.
        home.tapNav(R.id.action_navigation)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("TrackMap", shadowOf(home).nextStartedActivity.component!!.className.substringAfterLast('.'))
    }

    @Test
    fun bridgeStoresTheStudentAndFollowsUp() {
        // The token is stored before start, so the upload awaited below has a token to send.
        prefs.edit().putString("FCM_TOKEN", "token-1").commit()
        val home = home()
        // WebView calls JavaScript interface methods on a background thread, so the bridge is
        // called from one, and the work it posts is drained afterwards.
        Thread { home.inter.javaScriptCallFinished("10&gf201901&x&0") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // The admission number arrives in lower case and is stored in upper case, and the leading
        // 10 stores the "user" role.
        assertEquals("GF201901", prefs.getString("MAIN_USERNAME", null))
        assertEquals("user", prefs.getString("CURRENT_NOTIFICATION_USER", null))
        assertEquals("0", prefs.getString("CURRENT_PAGE_START", null))
        assertTrue(prefs.getBoolean("IS_SESSION", false))
        waitFor("FCM upload, ID card and attendance") {
            prefs.getBoolean("REQUEST", false) && prefs.getBoolean("CARD_GENERATED", false) &&
                home.nav().findItem(R.id.action_attendance).title == "Attendance"
        }
        // The third field of a face reply is the user id that is saved when the face ID button is
        // tapped.
        Thread { home.inter.javaScriptFaceCallFinished("0,C7,U9") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.face_id).performClick()
        assertEquals("U9", prefs.getString("FACE_ID_USER_ID", null))
        assertEquals(FaceIdActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun bridgeEmployeeAndExpiredSession() {
        val home = home()
        // A leading 11 stores the employee role and retitles the navigation item; a lone 0 ends
        // the session and restores Notifications.
        home.javaScriptCallFinished("11&emp1001&1")
        assertEquals("emp", prefs.getString("CURRENT_NOTIFICATION_USER", null))
        assertEquals("Attendance", home.nav().findItem(R.id.action_attendance).title)
        home.javaScriptCallFinished("0")
        assertFalse(prefs.getBoolean("IS_SESSION", true))
        assertEquals("Notifications", home.nav().findItem(R.id.action_attendance).title)
    }

    @Test
    fun qrScanLoadsPortalUrlsAndOpensOthers() {
        val home = home()
        // Request code 112 is the panel's QR scan.
        val tap = { home.findViewById<View>(R.id.btn_scan_qr_web).performClick(); Unit }
        scan(home, 112, "$portal/events/pass.php?id=4", tap)
        assertEquals("$portal/events/pass.php?id=4", shadowOf(home.web()).lastLoadedUrl)
        // A link outside the portal is handed to another app with ACTION_VIEW.
        scan(home, 112, "https://example.org/event", tap)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/event", opened.dataString)
        // Text that is not a link is refused with a toast.
        scan(home, 112, "hello there", tap)
        assertEquals("Seem's like not a valid code.", ShadowToast.getTextOfLatestToast())
    }

    private fun sheet(home: WebViewActivity): View {
        // The result sheet is a ScannerFragment added once the library replies; the extra idle
        // lets it lay out before its view is read.
        waitFor("library reply") { home.supportFragmentManager.fragments.any { it is ScannerFragment } }
        shadowOf(Looper.getMainLooper()).idle()
        return home.supportFragmentManager.fragments.first { it is ScannerFragment }.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun checkoutBookShowsTheIssuedBook() {
        val home = home("GF201901")
        // Request code 111 is the book issue scan, started from the navigation item.
        val scanning = scan(home, 111, "B2001") { home.tapNav(R.id.action_book_issue) }
        val sheet = sheet(home)
        assertEquals("Issued", sheet.text(R.id.book_issued_header))
        // An issued book is headed in green, and the refusal in the next test is headed in red.
        assertEquals(app.getColor(R.color.Green), sheet.findViewById<TextView>(R.id.book_issued_header).currentTextColor)
        assertEquals("Clean Code", sheet.text(R.id.book_issued_name))
        assertEquals("Asha K Verma", sheet.text(R.id.book_issued_to))
        assertTrue(sheet.findViewById<View>(R.id.book_issued_image).visibility == View.VISIBLE)
        assertEquals("$portal/library/student_library_details.php", shadowOf(home.web()).lastLoadedUrl)
        val scanner = Robolectric.buildActivity(Scanner::class.java, scanning).setup().get()
        // A Scanner started with the same intent shows who is logged in.
        assertEquals("You are logged in as GF201901", scanner.findViewById<TextView>(R.id.logged_as).text.toString())
    }

    @Test
    fun cardCheckoutScansOnReturnAndShowsTheRefusal() {
        prefs.edit().putBoolean("ISCHECKOUT", true).commit()
        val home = home("GF201901")
        // With ISCHECKOUT set, the home screen starts the book scan by itself and clears the flag,
        // so no tap is passed here.
        scan(home, 111, "B9999")
        assertFalse(prefs.getBoolean("ISCHECKOUT", true))
        val sheet = sheet(home)
        assertEquals("Unknown book B9999", sheet.text(R.id.book_issued_header))
        assertEquals(app.getColor(R.color.red), sheet.findViewById<TextView>(R.id.book_issued_header).currentTextColor)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.book_issued_to).visibility)
    }
}
