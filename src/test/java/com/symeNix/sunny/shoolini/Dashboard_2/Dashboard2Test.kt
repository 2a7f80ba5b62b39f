/*
 * Covers the second dashboard for students, employees and signed-out users, with the local servers
 * behind it and background tasks run inline. The user is chosen through shared preferences before
 * the activity starts. The screen then fills attendance, lectures and notifications from the
 * server and caches the reply in dashboard_two.json, falling back to that cache when a refresh
 * fails. Remote config can hide modules. The bottom navigation shows items according to the module
 * flags and sign-in, and they open screens, show toasts or ask for location.
 */
package com.symeNix.sunny.shoolini.Dashboard_2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.places.ui.PlacePickerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.symeNix.sunny.shoolini.Dashboard.DashboardSymeNix
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Sprite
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class Dashboard2Test {
    private val app = RuntimeEnvironment.getApplication()
    private val pref get() = app.getSharedPreferences("default", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server.LocalServers.start()
        // ShooliniTaskManager's work runs where execute is called; its answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Walks the view tree depth first and joins every non-empty TextView text with |, so a punch
     * row reads 2024-09-02|P|P|8:29 and empty labels leave no double bars.
     */
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("|")
        else (v as? TextView)?.text?.toString() ?: ""
    /**
     * Returns the editor without saving, so each caller adds its own values and must commit.
     */
    private fun user(name: String, type: String) = pref.edit().putString("MAIN_USERNAME", name).putString("CURRENT_NOTIFICATION_USER", type)
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(Dashboard2::class.java, intent).setup().get().also { idle() }
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)!!
    /**
     * Depends on layout order: the refresh button is the third child of the first child of
     * parent_of_all, and a change there breaks every refresh step.
     */
    private fun refreshButton(d: Dashboard2) = (d.v<ViewGroup>(R.id.parent_of_all).getChildAt(0) as ViewGroup).getChildAt(2) as Button
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Throws on a null intent, so steps that expect no new screen use started() instead.
     */
    private fun opened() = started().component!!.className.substringAfterLast('.')
    private fun tap(d: Dashboard2, title: String) {
        val nav = d.v<BottomNavigationView>(R.id.custom_nav)
        // first throws when no item has this title, so a missing nav item fails the test at the
        // tap.
        val item = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.first { it.title == title }
        nav.findViewById<View>(item.itemId).performClick()
        idle()
    }

    @Test
    fun fromSpriteTheDashboardShowsTheUsersDayCachesItAndPanelsOpenThePortal() {
        // The type user makes the designation read Student, and CURRENT_PAGE_START of 0 is
        // expected to lead the splash to this dashboard; the stored PHOTODATA string is expected
        // to show as a bitmap photo.
        user("GF201901", "user").putBoolean("FIRST_TIME", true).putString("CURRENT_PAGE_START", "0").putString("USERNAMECOMPLETE", "Asha K Verma")
            .putString("PHOTODATA", "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNwy1uAFTEMLQkAIDdVAf3X25UAAAAASUVORK5CYII=").commit()
        Robolectric.buildActivity(Sprite::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val d = start(started())
        assertEquals("Asha K Verma|GF201901|Student", listOf(R.id.user_name, R.id.user_code, R.id.user_designation).joinToString("|") { d.v<TextView>(it).text })
        assertTrue(d.v<ImageView>(R.id.user_image).drawable is BitmapDrawable)
        val attendance = d.v<ViewGroup>(R.id.attendance_holder)
        assertEquals("B.Tech CSE (82 %)|B.Tech CSE (64 %)", texts(attendance))
        val bar = ((attendance.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as ImageView
        // A ClipDrawable's level runs from 0 to 10000, so 82 percent attendance shows as 8200.
        assertEquals(8200, (bar.background as ClipDrawable).level)
        assertEquals("Data Structures|09:00|Room 204|Operating Systems|11:00|Lab 3", texts(d.v(R.id.lecture_holder)))
        assertEquals(2, d.v<RecyclerView>(R.id.notification_holder).adapter!!.itemCount)
        assertTrue(File(d.cacheDir, "dashboard_two.json").exists())

        // Each panel click sets its own flag, SHOWATT or SHOWLECT, before opening the portal page.
        attendance.getChildAt(0).performClick()
        assertTrue(pref.getBoolean("SHOWATT", false))
        assertEquals("WebViewActivity", opened())
        d.v<ViewGroup>(R.id.lecture_holder).getChildAt(0).performClick()
        assertTrue(pref.getBoolean("SHOWLECT", false))
        assertEquals("WebViewActivity", opened())
        // the photo opens DashboardSymeNix, which the next start opens too
        d.v<View>(R.id.user_image).performClick()
        Robolectric.buildActivity(DashboardSymeNix::class.java, started()).setup()
        // After the photo click and the setup of DashboardSymeNix from that intent, the stored
        // start page reads 1.
        assertEquals("1", pref.getString("CURRENT_PAGE_START", null))
    }

    @Test
    fun employeePunchesShowAndRefreshFallsBackToTheCacheWhenTheCallFails() {
        user("EMP1001", "emp").commit()
        val d = start()
        assertEquals("Employee", d.v<TextView>(R.id.user_designation).text)
        // Employees get a punch table, with a header row and then one row per day giving in and
        // out marks and hours.
        val rows = "Date|In / Out|Hours|2024-09-02|P|P|8:29|2024-09-03|A|A|0:00"
        assertEquals(rows, texts(d.v(R.id.attendance_holder)))
        assertEquals(2, d.v<RecyclerView>(R.id.notification_holder).adapter!!.itemCount)
        val refresh = refreshButton(d)
        // A failed refresh reads the cache written by the first load, so the rows stay the same.
        offline { refresh.performClick(); idle() }
        assertEquals(rows, texts(d.v(R.id.attendance_holder)))
        // The server answers an unknown user with an error object instead of the dashboard.
        user("NOBODY", "emp").commit()
        refresh.performClick(); idle()
        assertEquals(rows, texts(d.v(R.id.attendance_holder)))
        // With no cache left, a failed refresh has nothing to fall back on and both panels show
        // the problem text.
        File(d.cacheDir, "dashboard_two.json").delete()
        offline { refresh.performClick(); idle() }
        assertEquals(app.getString(R.string.problem), texts(d.v(R.id.attendance_holder)))
        assertEquals(app.getString(R.string.problem), texts(d.v(R.id.lecture_holder)))
    }

    @Test
    fun offlineWithACacheThatNoLongerReadsItShowsTheProblem() {
        user("GF201901", "user").commit()
        // A cache that exists but does not parse is treated like no cache when the first load
        // fails.
        File(app.cacheDir, "dashboard_two.json").writeText("not a dashboard")
        val d = offline { start() }
        assertEquals(app.getString(R.string.problem), texts(d.v(R.id.attendance_holder)))
    }

    @Test
    fun emptyModulesSayNotAvailableOrAreHiddenByRemoteConfig() {
        user("GF202401", "user").commit()
        val d = start()
        // This user's modules come back empty, which shows Not Available! instead of rows.
        assertEquals("Not Available!", texts(d.v(R.id.attendance_holder)))
        assertEquals("Not Available!", texts(d.v(R.id.lecture_holder)))
        // A fetched remote value: the stand-in keeps its values in one map.
        @Suppress("UNCHECKED_CAST")
        val remote = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }.get(FirebaseRemoteConfig.getInstance()) as HashMap<String, String>
        remote["is_hide_dashboard_module_2"] = "true"
        refreshButton(d).performClick(); idle()
        assertEquals(View.GONE, d.v<View>(R.id.attendance_container).visibility)
        assertEquals(View.GONE, d.v<View>(R.id.lecture_container).visibility)
        // With both modules hidden, the notification panel's parent gets weight 80 in its
        // LinearLayout.
        assertEquals(80f, ((d.v<View>(R.id.notification_holder).parent as View).layoutParams as LinearLayout.LayoutParams).weight)
    }

    @Test
    fun withNoUserItAsksToLoginAndTheNavRoutesByTitle() {
        val c = Robolectric.buildActivity(Dashboard2::class.java).setup()
        val d = c.get()
        // With no MAIN_USERNAME stored, both panels show the login prompt.
        assertEquals("Please login to view updates !", texts(d.v(R.id.attendance_holder)))
        assertEquals("Please login to view updates !", texts(d.v(R.id.lecture_holder)))
        // The version check of onCreate stores the module flags; the next resume shows their items.
        idleUntil("the module flags", 15_000) { pref.contains("MARKET_MODULE_SHOULD_VISIBLE") }
        // The wait has to come before the resume; a resume before the flags are stored would
        // rebuild the menu without their items.
        c.pause().resume(); idle()
        val menu = d.v<BottomNavigationView>(R.id.custom_nav).menu
        assertEquals("Login|Notifications|myCard|Shuttle|The Market", (0 until menu.size()).joinToString("|") { menu.getItem(it).title })
        tap(d, "Login")
        assertEquals("WebViewActivity", opened())
        tap(d, "Notifications")
        assertEquals("ShooliniNotification", opened())
        tap(d, "myCard")
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast())
        tap(d, "The Market")
        // Peeking leaves the intent queued, so opened() on the next line still checks the same
        // start.
        assertEquals("https://portal.example/market/", shadowOf(app).peekNextStartedActivity().getStringExtra("executeUrl"))
        assertEquals("DashboardWebHandler", opened())
        tap(d, "Shuttle")
        // Nothing in this test grants location permission or turns on a provider, and the Shuttle
        // tap gives only a toast and starts no screen.
        assertEquals(app.getString(R.string.need_location_enabled), ShadowToast.getTextOfLatestToast())
        assertEquals(null, started())
    }

    @Test
    fun signedInTheShuttleOpensTrackMapWhenLocationIsOnAndAPickedPlaceIsStored() {
        user("GF201901", "user").commit()
        // The module flags are stored before start, so their items are in the menu without waiting
        // for the version check.
        for (m in listOf("NOTIFICATION", "MYCARD", "MARKET", "TRANSPORT")) pref.edit().putString("${m}_MODULE_SHOULD_VISIBLE", "1").commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val d = start()
        // Signed in, a Dashboard item is offered, and it opens the portal page.
        tap(d, "Dashboard")
        assertEquals("WebViewActivity", opened())
        tap(d, "myCard")
        assertEquals("MainCard", opened())
        tap(d, "Shuttle")
        assertEquals("TrackMap", opened())
        // With both providers off, the Shuttle tap shows an alert, and declining it gives the
        // toast below.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        tap(d, "Shuttle")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals("Location need to get turn on to get Services", ShadowToast.getTextOfLatestToast())

        // Request code 100 with RESULT_OK is expected to start the place picker for a result under
        // request code 1; the picker's own result is then passed back by hand.
        shadowOf(d).callOnActivityResult(100, Activity.RESULT_OK, null)
        val pick = shadowOf(d).nextStartedActivityForResult
        assertEquals(1, pick.requestCode)
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, pick.intent).setup().get()
        picker.findViewById<EditText>(android.R.id.edit).setText("30.86,77.12")
        picker.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(d).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // A picked place is stored as lat,lng text, and automatic weather location is switched
        // off.
        assertEquals("30.86,77.12", pref.getString("WEATHER_LOCATION", null))
        assertFalse(pref.getBoolean("WEATHER_AUTO", true))
    }
}
