/*
 * Runs the first-launch intro: a custom first slide, then a slide that carries the runtime
 * permissions to request. When the intro finishes, it stores FIRST_TIME in the "default"
 * preferences and opens the dashboard. The splash screen reads that flag to skip these slides on
 * later launches.
 */
package com.symeNix.sunny.shoolini

import android.Manifest
import android.os.Build
import android.os.Bundle

import com.symeNix.sunny.shoolini.Dashboard.DashboardSymeNix
import com.symeNix.sunny.shoolini.Utils.MyFirst

import io.github.dreierf.materialintroscreen.MaterialIntroActivity
import io.github.dreierf.materialintroscreen.SlideFragmentBuilder

import org.jetbrains.anko.startActivity

class Slides : MaterialIntroActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        enableLastSlideAlphaExitTransition(true)
        // The back button fades in with the slide transition, its alpha following the progress
        // fraction.
        backButtonTranslationWrapper.setEnterTranslation { view, percentage ->
           view.alpha = percentage

        }
             addSlide(MyFirst())



        // Below Android 11 (API 30) the list also carries the two external-storage permissions,
        // giving five entries instead of three.
        val permissionsArray: Array<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)

        }
             addSlide(SlideFragmentBuilder()
                    .backgroundColor(R.color.red)
                    .buttonsColor(R.color.semiwhite)
                    .neededPermissions(permissionsArray)
                    .image(R.drawable.mysecond)
                    .title(resources.getString(R.string.main_title))
                    .description(" Instant notifications, university events, Shuttle services")
                    .build())


    }

    override fun onFinish() {
        super.onFinish()
        val sharedPreferences = getSharedPreferences("default", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor?.putBoolean("FIRST_TIME", true)
        editor?.apply()
        // The dashboard starts before finish, so the intro leaves the back stack and pressing back
        // from the dashboard does not return here.
        startActivity<DashboardSymeNix>()
        finish()

    }


}
