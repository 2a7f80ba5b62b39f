/*
 * Shows the splash animation, then after a fixed delay routes to the intro slides on first launch
 * or to one of two dashboards afterwards. The routing runs as a delayed Handler callback, and
 * onDestroy removes it, so leaving early cancels navigation. It reads FIRST_TIME, written when the
 * intro finishes, and CURRENT_PAGE_START from the shared "default" preferences.
 */
package com.symeNix.sunny.shoolini

import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.symeNix.sunny.shoolini.Dashboard.DashboardSymeNix
import com.symeNix.sunny.shoolini.Dashboard_2.Dashboard2

import org.jetbrains.anko.startActivity

class Sprite : AppCompatActivity() {
    /**
     * Bound to the looper of the thread that creates the activity, which is the main thread, so
     * the callback can start activities and touch views.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aprite)
        supportActionBar?.hide()
        val image = findViewById<ImageView>(R.id.sprite_imageView)
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in)
        image.startAnimation(animation)
        // Routing happens 2000 ms after the splash animation starts, unless the splash is gone by then.
        handler.postDelayed({
            val sharedPreferences = getSharedPreferences("default", MODE_PRIVATE)
            // A missing FIRST_TIME reads as false, so a fresh install goes to the intro.
            if (!sharedPreferences.getBoolean("FIRST_TIME", false)) {
                startActivity<Slides>()
                finish()
            } else {
                image.clearAnimation()
                // Reads the remote config values that are currently active; no fetch happens here,
                // and an unknown key yields false.
                val mRemoteConfig = FirebaseRemoteConfig.getInstance()
                // Dashboard2 needs both the stored page to be "0" and the remote flag. A missing
                // key reads as "1", so the default is DashboardSymeNix.
                if (sharedPreferences.getString("CURRENT_PAGE_START", "1") == "0" && mRemoteConfig.getBoolean("show_dashboard_2")) {
                    startActivity<Dashboard2>()
                } else {
                    startActivity<DashboardSymeNix>()
                }
                finish()
            }
        }, 2000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Finishing triggers onDestroy, which drops the pending routing, so no dashboard opens after
     * the user backs out.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
