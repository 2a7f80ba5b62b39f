/*
 * Checks under Robolectric that About fills its device fields as soon as it is set up. The IMEI
 * field must show a placeholder until the permission result grants phone state, and the stored
 * IMEI afterwards.
 */
package com.symeNix.sunny.shoolini.About

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.widget.TextView
import com.symeNix.sunny.shoolini.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun showsTheDeviceAndTheImeiOncePermitted() {
        val app = RuntimeEnvironment.getApplication()
        // A fixed IMEI is put on the shadow telephony manager so the last assertion can match it.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei("356938035643809")
        val about = Robolectric.buildActivity(About::class.java).setup().get()
        fun text(id: Int) = about.findViewById<TextView>(id).text.toString()
        assertEquals("${Build.MANUFACTURER.uppercase()} ${Build.MODEL}", text(R.id.model_number))
        assertEquals(Build.VERSION.RELEASE, text(R.id.os_version))
        assertEquals(Build.ID, text(R.id.build_number))
        // The MAC must be six upper-case hex pairs joined by colons.
        assertTrue(text(R.id.mac_address).matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertTrue(text(R.id.ram_size).matches(Regex("[0-9.]+ GB")))
        assertEquals("Permissions not granted", text(R.id.imei_number))
        // the user allows the phone state but not the location asked first
        val asked = shadowOf(about).lastRequestedPermission
        // The screen requests several permissions at once, and coarse location comes first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0])
        // Granting in the shadow application makes any permission check made inside the result
        // handler agree with the result array built below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE)
        // The results follow the requested order. Only phone state and Wi-Fi state are granted,
        // and everything else, location included, is denied.
        about.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map {
            if (it == Manifest.permission.READ_PHONE_STATE || it == Manifest.permission.ACCESS_WIFI_STATE) PackageManager.PERMISSION_GRANTED
            else PackageManager.PERMISSION_DENIED
        }.toIntArray())
        assertEquals("356938035643809", text(R.id.imei_number))
    }
}
