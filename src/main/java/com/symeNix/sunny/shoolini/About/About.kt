/*
 * Shows device details on an About screen: maker and model, OS release, the wlan0 hardware
 * address, total RAM, build ID and the IMEI. onCreate fills every field that needs no permission.
 * The IMEI is written only by performWork. performWork runs from onResume when PermissionHelper's
 * checkPermissions over permissionArray returns true, or from onRequestPermissionsResult once
 * READ_PHONE_STATE is held, so the IMEI can appear after the user answers a prompt.
 */
package com.symeNix.sunny.shoolini.About

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.symeNix.sunny.shoolini.PermissionHelper
import com.symeNix.sunny.shoolini.R
import org.jetbrains.anko.toast
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.util.Collections
import java.util.Locale

class About : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar: Toolbar = findViewById(R.id.toolbar2)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = "About"
        toolbar.setTitleTextColor(Color.WHITE)

        val modelNumber = findViewById<TextView>(R.id.model_number)
        modelNumber.text = deviceModelNumber()

        val osVersion = findViewById<TextView>(R.id.os_version)
        osVersion.text = deviceOsVersion()

        val macAddress = findViewById<TextView>(R.id.mac_address)
        macAddress.text = getMacAddr()

        val ramSize = findViewById<TextView>(R.id.ram_size)
        ramSize.text = deviceRam()

        // When Build.ID is null, the build number view keeps the text from its layout.
        if (Build.ID != null) {
            val buildNumber = findViewById<TextView>(R.id.build_number)
            buildNumber.text = Build.ID
        }

    }

    /**
     * totalMem is first cut to whole MiB by Long division, then divided by 1024.0. So
     * 3,000,000,000 bytes gives 2861 MiB, then 2.794..., shown as "2.79 GB". An exact 4 GiB shows
     * as "4 GB" because "#.##" drops trailing zeros.
     */
    private fun deviceRam(): String {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val megs = memoryInfo.totalMem/(1024*1024)
        Log.e("THE MAC ADDRESS",memoryInfo.totalMem.toString())
        val df = DecimalFormat("#.##")
        return "${df.format(megs/1024.0)} GB"
    }

    private fun deviceIMEI(): String {
        // Returned when READ_PHONE_STATE is not granted; when a call below throws (an IMEI that is
        // null or withheld), the zero string is returned instead.
        var imei = "Permissions not granted"
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                var deviceID = ""
                // From API 26 the imei property is read; older releases read deviceId and fall
                // back to the zero string when it is null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.e("Returning  of imei", "" + telephonyManager.imei)
                    deviceID = telephonyManager.imei
                } else {
                    deviceID = telephonyManager.deviceId ?: "0000000000"
                }
                imei = deviceID
            }
        } catch (ex: Exception) {
            imei = "0000000000"
        }
        return imei
    }

    private fun deviceOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Locale.ENGLISH keeps the upper-casing independent of the device language, so maker "xyz" and
     * model "x1" give "XYZ x1".
     */
    private fun deviceModelNumber(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return "${manufacturer.toUpperCase(Locale.ENGLISH)} $model"
    }

    /**
     * Only the interface named wlan0, in any letter case, is read. A null hardware address returns
     * an empty string at once. Otherwise each byte becomes two uppercase hex digits and a colon,
     * and the last colon is dropped, so bytes 0x0A, 0xFF give "0A:FF". If there is no wlan0
     * interface, or the lookup throws, the fixed fallback string at the end is returned.
     */
    fun getMacAddr(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue

                val macBytes = nif.hardwareAddress ?: return ""

                val res1 = StringBuilder()
                for (b in macBytes) {
                    res1.append(String.format("%02X:", b))
                }

                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }
    override fun onResume() {
        super.onResume()
        Log.d("MACHINE","RESUME CALLED")
        Log.d("MACHINE","THIS ALSO EXECUTED CALLED")

        // The IMEI is filled here only when checkPermissions returns true; otherwise it waits for
        // onRequestPermissionsResult.
        if(PermissionHelper(this,permissionArray).checkPermissions())
            performWork()
    }


    /**
     * This property is initialized when the activity is constructed, even though it is declared
     * after onResume, so it is ready when onResume reads it.
     */
    val permissionArray =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        )



    private fun hasPhonePermissions() : Boolean {
        return ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED
    }

     override fun onPause() {
        super.onPause()
        Log.d("MACHINE","PAUSED CALLED")
    }

     override fun onStart() {
        super.onStart()

    }

     /**
      * requestCode and grantResults are not inspected; only the current state of READ_PHONE_STATE
      * decides whether the IMEI is filled.
      */
     override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The IMEI needs READ_PHONE_STATE, whichever result index it has among the asked permissions
        if(hasPhonePermissions()) {
            toast("All granted")
            performWork()
        }
    }

    /**
     * deviceIMEI checks the permission again, so without it the view shows "Permissions not
     * granted" instead of failing.
     */
    private fun performWork() {

        val imeiNumber = findViewById<TextView>(R.id.imei_number)
        imeiNumber.text = deviceIMEI()
    }
}
