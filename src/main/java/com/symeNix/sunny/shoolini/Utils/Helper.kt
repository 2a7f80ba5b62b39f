package com.symeNix.sunny.shoolini.Utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.WebViewActivity
import java.text.SimpleDateFormat
import java.util.Locale

class Helper {

    /**
     * Applies the module flags cached by the last app_version1 reply to the bottom navigation,
     * for when that call fails.
     */
    fun applyCachedModuleFlags(sharedPreferences: SharedPreferences, nav: BottomNavigationView) {
        if (sharedPreferences.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", null) == "0") nav.menu.removeItem(R.id.action_navigation)
        if (sharedPreferences.getString("CHECKOUT_MODULE_SHOULD_VISIBLE", null) == "0") nav.menu.removeItem(R.id.action_book_issue)
        if (sharedPreferences.getString("NOTIFICATION_MODULE_SHOULD_VISIBLE", null) == "0") nav.menu.findItem(R.id.action_attendance)?.isEnabled = false
        if (sharedPreferences.getString("MORE_MODULE_SHOULD_VISIBLE", null) == "0") nav.menu.removeItem(R.id.action_settings)
    }

    companion object {
        const val REQUEST_LOCATION = 101

        fun dpToPx(dp: Int, context: Context): Int = Math.round(dp * context.resources.displayMetrics.density)

        /** The directions web API URL from the origin to the destination. */
        fun getUrl(oLat: String, oLng: String, dLat: String, dLng: String): String =
            "https://maps.googleapis.com/maps/api/directions/json?origin=$oLat,$oLng&destination=$dLat,$dLng&mode=driving"

        /**
         * The exam date ("yyyy-MM-dd HH:mm:ss") as "dd MMM yyyy", with the weekday when [withDay];
         * null when it can't be read.
         */
        fun getDate(dateTime: String?, withDay: Boolean): String? = try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateTime!!.split(" ")[0])
            SimpleDateFormat(if (withDay) "EEE, dd MMM yyyy" else "dd MMM yyyy", Locale.ENGLISH).format(date!!)
        } catch (e: Exception) {
            null
        }

        /**
         * Answers through the activity's onActivityResult with request 101: RESULT_OK when location
         * is on, else after the user was asked to turn it on in the settings.
         */
        fun enableLocationDialog(activity: Activity) {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                answer(activity, Activity.RESULT_OK)
                return
            }
            AlertDialog.Builder(activity)
                .setMessage(R.string.need_location_enabled)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    answer(activity, Activity.RESULT_CANCELED)
                }
                .show()
        }

        // Delivers to the activity's own onActivityResult after the current event, as a result arrives
        // (createPendingResult gives null under Robolectric: it has no activity manager).
        private fun answer(activity: Activity, resultCode: Int) = Handler(Looper.getMainLooper()).post {
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, REQUEST_LOCATION, resultCode, Intent())
        }

        /**
         * Asks api/app_version1.php for the module flags and the newest version: stores the flags
         * for the screens that read them, and offers the update when this build is older.
         */
        fun checkForUpdate(activity: Activity) {
            val pref = activity.getSharedPreferences("default", Context.MODE_PRIVATE)
            val map = hashMapOf("username" to (pref.getString("MAIN_USERNAME", "") ?: ""))
            val request = GsonRequest(Request.Method.POST, "https://my.shooliniuniversity.com/api/app_version1.php",
                WebViewActivity.version::class.java, map, null,
                Response.Listener { version ->
                    pref.edit().apply {
                        version.transport_module?.let { putString("TRANSPORT_MODULE_SHOULD_VISIBLE", it) }
                        version.check_out_module?.let { putString("CHECKOUT_MODULE_SHOULD_VISIBLE", it) }
                        version.notifications_module?.let { putString("NOTIFICATION_MODULE_SHOULD_VISIBLE", it) }
                        version.more_module?.let { putString("MORE_MODULE_SHOULD_VISIBLE", it) }
                        version.myguardian_module?.let { putString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", it) }
                        version.my_card_module?.let { putString("MYCARD_MODULE_SHOULD_VISIBLE", it) }
                        version.my_device_module?.let { putString("MYDEVICE_MODULE_SHOULD_VISIBLE", it) }
                        version.market_module?.let { putString("MARKET_MODULE_SHOULD_VISIBLE", it) }
                        version.geo_module?.let { putString("GEO_MODULE_SHOULD_VISIBLE", it) }
                        version.scan_module?.let { putString("SCAN_MODULE_SHOULD_VISIBLE", it) }
                    }.apply()
                    val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                    if (version.android_version > current && !activity.isFinishing) {
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.title_string)
                            .setMessage(R.string.update_msg)
                            .setPositiveButton(R.string.update) { _, _ ->
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.pkg_uri))))
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                },
                Response.ErrorListener { it.printStackTrace() })
            VolleySingleton.getInstance(activity).addToRequestQueue(request)
        }
    }
}
