/*
 * Marks attendance from a photo and a recent location fix. AttendanceGoogleService is started as a
 * foreground service and sends fixes as local "FOUND_LOCATION" broadcasts, which are kept in
 * new_location, while a 2 s timer posts UpdateViewRunnable to the UI thread. Tapping
 * mark_attendance needs a fix under a minute old. It then takes a front camera picture,
 * Base64-encodes it, and confirmArea checks the fix against the stored hostel circle. A fix inside
 * the circle, or no usable hostel data, goes straight to uploadingAttendance. A fix outside the
 * circle first shows a confirm or retry dialog. onDestroy undoes what onCreate set up.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.symeNix.sunny.shoolini.DataObject.Attendance as AttendanceArea
import com.symeNix.sunny.shoolini.DataObject.TodayObject
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton

import kotlinx.android.synthetic.main.activity_attendance.*

import org.jetbrains.anko.toast

import java.util.Timer
import java.util.TimerTask

/**
 * Marks attendance: waits for a fresh fix from AttendanceGoogleService, takes a front camera photo
 * and posts both. Outside the stored hostel area a reason is asked for first. Employees and day
 * scholars type their code in faculty_code.
 */
class Attendance : AppCompatActivity() {
    /**
     * Set by AttendanceReplyListener when a reply is a morning one.
     */
    var todayFragment: TodayFragment? = null
    /**
     * The "default" preferences, read for ATTENDANCE_AREA and CURRENT_NOTIFICATION_USER;
     * AttendanceReplyListener writes IS_FRAG here.
     */
    var sharedPref: SharedPreferences? = null
    /**
     * Latest broadcast fix; null before the first broadcast and again after each startSearching.
     */
    var new_location: Location? = null
    var searchingCounter = 0
    lateinit var gpsImage: ImageView
    var warningDialog: Dialog? = null
    /**
     * Only one timer runs at a time, because startSearching cancels the old one before making a
     * new one.
     */
    private var timer: Timer? = null

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without the extra keeps the previous fix instead of clearing it.
            new_location = intent?.getParcelableExtra<Location>("LOCATION_HERE") ?: new_location
        }
    }

    // Installed apps that may fake locations, and the mock location setting: "count,setting".
    val mockAppCountAndStatus: String
        get() {
            val count = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS).count {
                it.packageName != packageName && it.requestedPermissions?.contains("android.permission.ACCESS_MOCK_LOCATION") == true
            }
            return "$count,${Settings.Secure.getString(contentResolver, "mock_location") ?: "0"}"
        }

    /**
     * Runs UpdateViewRunnable on the UI thread; scheduled every 2 s by startSearching.
     */
    inner class UpdateView : TimerTask() {
        val attendance: Attendance = this@Attendance

        override fun run() {
            // TimerTask runs on the timer's own thread, so view work has to be posted to the UI
            // thread.
            runOnUiThread(UpdateViewRunnable(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)
        sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
        gpsImage = gps_image
        // The surface holder is needed later by takePhoto as the preview display.
        attendance_camera.holder.addCallback(AttendanceSurfaceCallback())
        // The receiver is registered before the service starts, so a fix broadcast right away is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, IntentFilter("FOUND_LOCATION"))
        ContextCompat.startForegroundService(this, Intent(this, AttendanceGoogleService::class.java))
        mark_attendance.setOnClickListener { takePhoto() }
        startSearching()
    }

    /**
     * Clearing the old fix means a stale one cannot be used after a retry. The task runs at once,
     * then every 2000 ms.
     */
    fun startSearching() {
        new_location = null
        searchingCounter = 0
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(UpdateView(), 0, 2000)
    }

    // A fix is accepted while it is less than a minute old.
    fun isRecent(location: Location): Boolean {
        // abs also accepts a fix stamped slightly ahead of the device clock. Example: a fix 30 000
        // ms old passes, and one exactly 60 000 ms old fails.
        return Math.abs(System.currentTimeMillis() - location.time) < 60000
    }

    fun setUpWarningDialog(message: String) {
        warningDialog = AlertDialog.Builder(this).setTitle(R.string.title_string).setMessage(message)
                .setPositiveButton("OK", SetupDialogDismissListener).create()
        // The dialog is not shown while the activity is finishing, since it would have no window
        // left to attach to.
        if (!isFinishing) warningDialog?.show()
    }

    fun currentVersion(): Int = packageManager.getPackageInfo(packageName, 0).versionCode

    @SuppressLint("MissingPermission", "HardwareIds")
    fun deviceIMEI(): String? = try {
        val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= 26) telephony.imei else telephony.deviceId
    } catch (e: Exception) {
        null
    }

    fun deviceModelNumber(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun hideSoftInput(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    // The stored gethostelsData reply, only while this student's hostel attendance is open.
    private fun hostelArea(): AttendanceArea? =
            Gson().fromJson(sharedPref?.getString("ATTENDANCE_AREA", null), AttendanceArea::class.java)
                    ?.takeIf { it.mHosteler == 1 && it.mHostelattendanceopen == 1 }

    private fun takePhoto() {
        // Copied into a local so that a broadcast arriving during the capture cannot change the
        // fix sent with this photo.
        val location = new_location
        if (location == null || !isRecent(location)) {
            toast("Searching for your location. Please wait")
            return
        }
        hideSoftInput(this, faculty_code)
        // The loop keeps the last front-facing index. With no front camera, id stays 0.
        var id = 0
        val cameraInfo = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) id = i
        }
        var camera: Camera? = null
        try {
            camera = Camera.open(id)
            camera.setPreviewDisplay(attendance_camera.holder)
            // The Camera API needs the preview running before takePicture. The JPEG callback
            // releases the camera, then encodes with NO_WRAP so the string has no line breaks.
            camera.startPreview()
            camera.takePicture(null, RawPictureCallback, Camera.PictureCallback { data, cam ->
                cam.release()
                confirmArea(Base64.encodeToString(data, Base64.NO_WRAP), location)
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Releases the camera if open or preview failed after it was obtained.
            camera?.release()
            toast("Unable to open the camera")
        }
    }

    // Outside the student's hostel circle the warning dialog asks for a reason or a new search.
    private fun confirmArea(base64: String, location: Location) {
        val area = hostelArea()
        // The student's own hostel is the entry whose mId equals the area's mHostelId.
        val hostel = area?.mHostels?.firstOrNull { it.mId == area.mHostelId }
        val distance = FloatArray(1)
        val lat = hostel?.mLatitude?.toDoubleOrNull()
        val lng = hostel?.mLongitude?.toDoubleOrNull()
        val diameter = hostel?.mDiameter?.toDoubleOrNull()
        // distanceBetween writes the metres into distance[0], which stays 0 when the coordinates
        // did not parse.
        if (lat != null && lng != null) Location.distanceBetween(location.latitude, location.longitude, lat, lng, distance)
        val time = location.time.toString()
        // The diameter is halved to give a radius. Example: diameter "200" with a fix 80 m away
        // uploads as "No". At 150 m the warning dialog opens. A missing area, hostel or any
        // unparsable number also uploads as "No".
        if (lat == null || lng == null || diameter == null || distance[0] <= diameter / 2) {
            uploadingAttendance(base64, location.latitude, location.longitude, location.accuracy, time,
                    location.provider, location.isFromMockProvider, "No", "")
            return
        }
        val view = layoutInflater.inflate(R.layout.attendance_warning, null)
        // Not cancelable, so the user must pick confirm, which sends with the reason from
        // warning_reason, or retry.
        val alertDialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        view.findViewById<Button>(R.id.warning_confirm).setOnClickListener(UploadingConfirmClickListener(this, view,
                base64, location.latitude, location.longitude, location.accuracy, time, location.provider,
                location.isFromMockProvider, view.findViewById(R.id.warning_reason), alertDialog))
        view.findViewById<Button>(R.id.warning_retry).setOnClickListener(UploadingRetryClickListener(this, alertDialog))
        alertDialog.show()
    }

    /**
     * Kind and endpoint follow CURRENT_NOTIFICATION_USER: "user" gives STUDENT, and anything else,
     * or no value, gives EMP. An open hostel area sends "HOSTEL" with its student and hostel ids.
     * Otherwise it sends "GENERAL" with an empty student id.
     */
    fun uploadingAttendance(base64: String?, latitude: Double, longitude: Double, accuracy: Float, time: String?,
                            provider: String?, fromMockProvider: Boolean, isOutside: String?, reason: String?) {
        val area = hostelArea()
        val type = if (sharedPref?.getString("CURRENT_NOTIFICATION_USER", "emp") == "user") "STUDENT" else "EMP"
        val url = if (type == "EMP") "https://my.campus.example/api/employee_attendance.php"
        else "https://my.campus.example/api/student_attendance.php"
        // Disabled while the request is in flight; both the reply and the error path enable it
        // again.
        mark_attendance.isEnabled = false
        val request = UploadingAttendanceRequest(this, base64, latitude, longitude, accuracy, time, provider,
                fromMockProvider, isOutside, reason, type, if (area != null) "HOSTEL" else "GENERAL",
                area?.mStudentId ?: "", area?.mHostelId, url, Request.Method.POST, url,
                Response.Listener { reply ->
                    mark_attendance.isEnabled = true
                    // A reply that is not TodayObject JSON becomes null. The toast then shows the
                    // raw reply, and AttendanceReplyListener ignores the null.
                    val today = try {
                        Gson().fromJson(reply, TodayObject::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    toast(today?.status ?: reply)
                    AttendanceReplyListener(this).onResponse(today)
                },
                Response.ErrorListener {
                    mark_attendance.isEnabled = true
                    toast("Unable to mark attendance! Please try again")
                    AttendanceErrorListener.onErrorResponse(it)
                })
        // One slow try: a retry could mark the attendance twice.
        request.retryPolicy = DefaultRetryPolicy(45000, 0, 1f)
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Stops the timer, the location broadcasts and the location service before the activity goes.
     */
    override fun onDestroy() {
        timer?.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        stopService(Intent(this, AttendanceGoogleService::class.java))
        super.onDestroy()
    }
}
