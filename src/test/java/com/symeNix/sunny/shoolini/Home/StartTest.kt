/*
 * Robolectric tests of the start-up path: the Sprite splash, the screen it opens, and the Slides
 * intro that ends in the home screen. route() starts the splash, runs the main looper to just
 * short of 2 s and then past it, and returns the class of the activity the splash opened. Tests
 * choose that screen by first writing the "default" shared preferences (FIRST_TIME,
 * CURRENT_PAGE_START) and the remote-config defaults. Every test reads its result from the
 * application's queue of started activities.
 */
package com.symeNix.sunny.shoolini.Home

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.symeNix.sunny.shoolini.Dashboard.DashboardSymeNix
import com.symeNix.sunny.shoolini.Dashboard_2.Dashboard2
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Slides
import com.symeNix.sunny.shoolini.Sprite
import com.symeNix.sunny.shoolini.Utils.MyFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("default", Context.MODE_PRIVATE)

    /** Starts the splash and returns the screen it opens after its 2 s. */
    private fun route(): String {
        // Taken before the splash is built, so setup time counts toward the 1900 ms.
        val start = SystemClock.uptimeMillis()
        val sprite = Robolectric.buildActivity(Sprite::class.java).setup().get()
        assertNotNull(sprite.findViewById<ImageView>(R.id.sprite_imageView))
        // Runs the looper up to 1900 ms after start. For example, if setup took 150 ms it runs
        // 1750 ms more, which leaves the clock 100 ms short of 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1900 - SystemClock.uptimeMillis()))
        // peek leaves the queue untouched, so this only shows that nothing has started before 2 s.
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The extra 200 ms brings the clock to 2100 ms after start, past the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(sprite.isFinishing)
        // nextStartedActivity removes the entry it returns, so a second route() in the same test
        // reads its own start.
        return shadowOf(app).nextStartedActivity.component!!.className
    }

    /**
     * A depth-first search in child order that returns the first shown Button whose text equals
     * text. Hidden buttons are skipped, and it returns null when nothing matches.
     */
    private fun button(v: View, text: String): Button? =
        if (v is Button && v.isShown && v.text == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it), text) } }

    @Test
    fun firstRunGoesFromTheSplashToTheIntro() = assertEquals(Slides::class.java.name, route())

    @Test
    fun laterRunsOpenTheHomeOrDashboard2() {
        // commit() writes synchronously, so the value is stored before the splash reads it.
        prefs.edit().putBoolean("FIRST_TIME", true).commit()
        assertEquals(DashboardSymeNix::class.java.name, route())
        // the portal asked for the second dashboard; show_dashboard_2 as the home screen's earlier run set it
        prefs.edit().putString("CURRENT_PAGE_START", "0").commit()
        // Loads the defaults before the second route(), together with CURRENT_PAGE_START "0".
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults)
        assertEquals(Dashboard2::class.java.name, route())
    }

    @Test
    fun backDuringTheSplashOpensNothing() {
        val splash = Robolectric.buildActivity(Sprite::class.java).setup()
        // Back is pressed before the 2 s delay has run out.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // Three seconds is past the 2 s delay, so any start still queued would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun introEndsWithFirstTimeAndTheHome() {
        val slides = Robolectric.buildActivity(Slides::class.java).setup().get()
        val root = slides.window.decorView
        // The intro opens on a shown MyFirst fragment.
        assertTrue((slides.supportFragmentManager.fragments[0] as MyFirst).requireView().isShown)
        button(root, "Next")!!.performClick()
        // Lets the page change settle, so the search below finds the Finish button.
        shadowOf(Looper.getMainLooper()).idle()
        button(root, "Finish")!!.performClick()
        // Finish has to have requested permissions, and the shadow records that request.
        val asked = shadowOf(slides).lastRequestedPermission
        assertTrue(android.Manifest.permission.CAMERA in asked.requestedPermissions)
        // Grants the permissions in the shadow app so permission checks agree with the result
        // passed in below.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Hands the activity a result in which every requested permission is granted.
        slides.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(prefs.getBoolean("FIRST_TIME", false))
        assertEquals(DashboardSymeNix::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(slides.isFinishing)
    }
}
