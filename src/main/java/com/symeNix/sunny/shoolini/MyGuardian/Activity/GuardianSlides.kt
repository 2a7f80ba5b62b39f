/*
 * Guardian onboarding built on MaterialIntroActivity: a Verification slide, a permissions slide on
 * API 21 and above, then a Signup slide. Completing the flow stores FIRST_TIME_GUARDIAN in the
 * "default" preferences, opens Guardian and sets isFinish before finishing. onDestroy reads that
 * flag, so any destroy that happens before onFinish opens WebViewActivity instead.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.symeNix.sunny.shoolini.MyGuardian.Fragments.Signup
import com.symeNix.sunny.shoolini.MyGuardian.Fragments.Verification
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity
import io.github.dreierf.materialintroscreen.MaterialIntroActivity
import io.github.dreierf.materialintroscreen.SlideFragmentBuilder

class GuardianSlides : MaterialIntroActivity() {

    private val RC_SIGN_CODE: Int = 100
    /**
     * Set in onFinish just before finish(), so that onDestroy can tell a completed flow from an
     * abandoned one.
     */
    private var isFinish: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableLastSlideAlphaExitTransition(true)
        backButtonTranslationWrapper.setEnterTranslation(GuardianSlidesTranslation)
        addSlide (Verification())
        // Below API 21 this slide is left out, so the flow has only the Verification and Signup
        // slides.
        if (Build.VERSION.SDK_INT >= 21) {
            addSlide(
                    SlideFragmentBuilder()
                            .backgroundColor(R.color.red)
                            .buttonsColor(R.color.semiwhite)
                            .neededPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE))
                            .image(R.drawable.trans)
                            .title("Allow us some permissions").description("So that app can use your location and \n  contact to find your guardian ")
                            .build())
        }
        addSlide (Signup())
    }

    override fun onFinish() {
        super.onFinish()
        Log.e("OnDestroyCalled", "no")
        val sharedPref: SharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor?.putBoolean("FIRST_TIME_GUARDIAN", true)
        // apply() writes asynchronously, so saving the flag does not hold up starting Guardian.
        editor?.apply()
        startActivity(Intent(this, Guardian::class.java))
        isFinish = true
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("OnDestroyCalled", "yes")


        // Reached only when onFinish did not run; the fromGuardian extra marks this launch as
        // coming from this activity.
        if (!isFinish) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("fromGuardian", "fromGuardian")
            startActivity(intent)
        }
    }
}
