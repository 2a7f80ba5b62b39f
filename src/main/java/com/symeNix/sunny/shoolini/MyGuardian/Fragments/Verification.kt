/*
 * A slide in an intro flow that blocks moving on until the user signs in by phone through
 * FirebaseUI. Tapping the button starts the sign-in activity with RC_SIGN_CODE. When it returns,
 * onActivityResult sets the label's text to "verified", disables the button and saves the phone
 * number's digits in the default shared preferences. canMoveFurther reads that same label, so the
 * label's text is the only state linking the sign-in result to slide navigation.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.symeNix.sunny.shoolini.R

import io.github.dreierf.materialintroscreen.SlideFragment

import java.util.Arrays

import mehdi.sakout.fancybuttons.FancyButton

class Verification : SlideFragment() {
    lateinit var phone: FancyButton
    var ver: TextView? = null
    /**
     * The same code is used when launching in onClick and when checking in onActivityResult, so
     * results for any other request are ignored.
     */
    private val RC_SIGN_CODE = 100

    override fun backgroundColor(): Int {
        return R.color.android_back
    }

    override fun buttonsColor(): Int {
        return R.color.second
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?): View {
        val slide = inflater.inflate(R.layout.custom_verify_number, container, false)

        phone = slide.findViewById<FancyButton>(R.id.phone_number)
        ver = slide.findViewById<TextView>(R.id.verify)

        phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivityForResult(AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setProviders(
                                Arrays.asList(AuthUI.IdpConfig.Builder("phone")
                                        .build()
                                ))
                        .build(), RC_SIGN_CODE)
            }

        })
        return slide
    }

    override fun canMoveFurther(): Boolean {

        // Passes only when the label reads exactly "verified", the text onActivityResult writes
        // after a successful sign-in; a missing view or empty text blocks the slide.
        return ver != null && ver!!.text != null && ver!!.text.length != 0 && ver!!.text == "verified"
    }

    override fun cantMoveFurtherErrorMessage(): String {
        return "Please verify your number first"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == RC_SIGN_CODE) {
                val response = IdpResponse.fromResultIntent(data)
                if (response != null && resultCode == Activity.RESULT_OK) {
                    Toast.makeText(context, "Success", Toast.LENGTH_LONG).show()
                    ver?.text = "verified"
                    // The button is disabled after success so the sign-in cannot be started again;
                    // the failure branch turns it back on so the user can retry.
                    phone.setText(" Verified")
                    phone.isEnabled = false
                    Log.e("The phn number", response.phoneNumber ?: "")
                    // The length counts every character, including a leading "+" and any
                    // separators. A "+" followed by twelve digits has length 13, so it also stores
                    // "100" under "country_enum".
                    if (response.phoneNumber!!.length > 10) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("country_enum", "100").apply()
                    }
                    // The regex removes everything except digits, so "+1 (555) 0100" is stored as
                    // "15550100".
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("validated_number", response.phoneNumber.toString().replace("[^0-9]".toRegex(), "")).apply()


                } else {
                    phone.isEnabled = true
                    if (response == null) {
                        Log.e("Login", "Login canceled by User")
                        Toast.makeText(context, "Login canceled by User", Toast.LENGTH_LONG).show()
                        // A null response is logged as a user cancel. Returning here stops the
                        // error-code checks below from using the missing response.
                        return

                    }

                    // 10: no network
                    if (response.errorCode == 10) {
                        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show()
                        Log.e("Login", "No Internet Connection")
                        return

                    }

                    // 20: unknown error
                    if (response.errorCode == 20) {
                        Toast.makeText(context, "Unknown Error! Try Again", Toast.LENGTH_LONG).show()
                        Log.e("Login", "Unknown Error")
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception thrown while handling the result only shows "failure" and prints the
            // stack trace. The slide stays in whatever state it had reached.
            Toast.makeText(context, "failure", Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }

    }
}
