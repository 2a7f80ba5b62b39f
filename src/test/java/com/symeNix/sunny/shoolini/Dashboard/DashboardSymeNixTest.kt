/*
 * Checks the main dashboard against the local servers with location permission granted and the GPS
 * provider on. It covers the course tiles and their pictures, the weather panel that appears only
 * after a location fix, and the screens opened by a tile, the portal button and the enquiry
 * button. Setup runs background tasks inline, so their results only need the main looper. Teardown
 * clears the property that marks endpoints as down, so one test's outage does not carry into the
 * next.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Sprite
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class DashboardSymeNixTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use looks up the shadow of the application's
     * location manager again.
     */
    private val lm get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        server.LocalServers.start()
        // ShooliniTaskManager's work runs where execute is called; its answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun servicesUp() {
        System.clearProperty("local.servers.down")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The fix gets the current time so it reads as fresh; the shadow manager passes it to
     * listeners and keeps it as the last known location.
     */
    private fun fix(lat: Double, lng: Double) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
    private fun DashboardSymeNix.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the next started activity off the application's queue, so each call moves on; calls
     * must follow the order in which screens are started.
     */
    private fun opened() = shadowOf(app).nextStartedActivity

    @Test
    fun aReturningUserStartsHereWithTilesWeatherTheEnquiryAndThePortal() {
        // With FIRST_TIME set, the splash activity is expected to hand over to this dashboard; two
        // seconds of looper time let any delayed start run, and its started intent then builds the
        // dashboard.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("FIRST_TIME", true).commit()
        Robolectric.buildActivity(Sprite::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val d = Robolectric.buildActivity(DashboardSymeNix::class.java, opened()).setup().visible().get()
        idle()
        val tiles = d.findViewById<RecyclerView>(R.id.courses_list)
        assertEquals(4, tiles.adapter!!.itemCount)
        val mba = tiles.findViewHolderForAdapterPosition(1) as CoursesAdapter.ViewHolder
        assertEquals("MBA General", mba.textView.text)
        // Glide fetches the tile's picture from the campus server on its own threads and hands it to the main looper
        idleUntil("the tile's picture", 5_000) { mba.imageView.drawable != null }
        // no fix yet: the weather waits for LocationService's first broadcast
        assertEquals(View.GONE, d.findViewById<View>(R.id.weather_holder).visibility)
        fix(30.91, 77.10)
        idle()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.weather_holder).visibility)
        // The four panel texts are joined with | so one assertion shows every field; the fix near
        // Solan is expected to give this reply.
        assertEquals("Solan|21 °C|Min 16 °C / Max 24 °C|clear sky",
            listOf(R.id.weather_place, R.id.weather_temp, R.id.weather_range, R.id.weather_desc).joinToString("|") { d.text(it) })
        assertNotNull(d.findViewById<ImageView>(R.id.weather_icon).drawable)

        // Tile position 1 is the MBA tile checked above, so its course page address is the one
        // expected in the extra.
        tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val tile = opened()
        assertEquals(DashboardWebHandler::class.java.name, tile.component!!.className)
        assertEquals("https://university.example/courses/mba", tile.getStringExtra("executeUrl"))
        d.findViewById<View>(R.id.portal_button).performClick()
        assertEquals("com.symeNix.sunny.shoolini.WebViewActivity", opened().component!!.className)
        d.findViewById<View>(R.id.enquiry_button).performClick()
        idle()
        assertTrue((d.supportFragmentManager.findFragmentByTag("enquiry") as BottomSheetFragment).requireView().isShown)
    }

    @Test
    fun aFailedFeedShowsAMessageAndAWeatherErrorLeavesTheWeatherOut() {
        // Both the feed and the weather endpoints fail here; the fix is set before the activity
        // starts, so it already exists as the last known location when the dashboard asks.
        System.setProperty("local.servers.down", "/mobile_app_fp.php,/api/weather.php")
        fix(31.1, 77.17)
        val d = Robolectric.buildActivity(DashboardSymeNix::class.java).setup().visible().get()
        idle()
        // A failing feed leaves the list with no adapter at all, not an empty one.
        assertNull(d.findViewById<RecyclerView>(R.id.courses_list).adapter)
        assertEquals("Could not load the latest updates. Please try again later", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, d.findViewById<View>(R.id.weather_holder).visibility)
        // the last known fix is used at once: a place whose reply has no icon shows without one
        System.clearProperty("local.servers.down")
        val shimla = Robolectric.buildActivity(DashboardSymeNix::class.java).setup().visible().get()
        idle()
        assertEquals("Shimla", shimla.text(R.id.weather_place))
        assertNull(shimla.findViewById<ImageView>(R.id.weather_icon).drawable)
    }
}
