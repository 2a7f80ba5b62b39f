// Stand-in for FirebaseUI Auth's phone sign-in (AuthUI, IdpResponse): no sign-in service reaches this machine, so
// PhoneSignInActivity asks for the number and hands back the number the user enters.
package com.firebase.ui.auth

import android.app.Activity
import android.app.ActivityThread
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class AuthUI private constructor() {
    class IdpConfig private constructor(val providerId: String) {
        class Builder(private val providerId: String) {
            fun build() = IdpConfig(providerId)
        }
    }

    class SignInIntentBuilder {
        /**
         * The provider list is ignored and a phone number is always asked for, whereas FirebaseUI
         * offers sign-in through the providers given here.
         */
        fun setProviders(providers: List<IdpConfig>) = this
        fun build() = Intent(ActivityThread.currentApplication(), PhoneSignInActivity::class.java)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    companion object {
        @JvmStatic fun getInstance() = AuthUI()
    }
}

class IdpResponse private constructor(val phoneNumber: String?) {
    /** 0: the stand-in has no network or unknown errors. */
    val errorCode = 0

    companion object {
        internal const val EXTRA_PHONE = "phone_number"
        @JvmStatic fun fromResultIntent(resultIntent: Intent?) = resultIntent?.let { IdpResponse(it.getStringExtra(EXTRA_PHONE)) }
    }
}

class PhoneSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val number = EditText(this).apply { id = android.R.id.edit; hint = "Phone number"; inputType = InputType.TYPE_CLASS_PHONE }
        val verify = Button(this).apply { id = android.R.id.button1; text = "Verify" }
        verify.setOnClickListener {
            if (number.text.isNotBlank()) {
                setResult(RESULT_OK, Intent().putExtra(IdpResponse.EXTRA_PHONE, number.text.toString()))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(number); addView(verify) })
    }
}
