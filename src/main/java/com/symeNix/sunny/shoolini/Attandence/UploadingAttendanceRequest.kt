/*
 * Builds the form fields of an attendance upload from the photo data, the location fix and device
 * details. getParams always sends mydata and a location string of &-joined values. It adds
 * identity fields that depend on attendanceType and attendanceMode. Combinations other than EMP,
 * STUDENT with HOSTEL, and STUDENT with GENERAL add no identity field.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.widget.AutoCompleteTextView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.symeNix.sunny.shoolini.R

import java.util.Locale

/**
 * This file Contains upload all the data on server
 */
class UploadingAttendanceRequest(
    private val attendance: Attendance,
    private val base64: String?,
    private val latitude: Double,
    private val longitude: Double,
    private val accuracy: Float,
    private val time: String?,
    private val provider: String?,
    private val fromMockProvider: Boolean,
    private val isOutside: String?,
    private val reason: String?,
    private val attendanceType: String?,
    private val attendanceMode: String?,
    private val studentId: String,
    private val hostel_id: String?,
    private val attendanceUrl: String?,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener,errorListener){

    override fun getParams(): MutableMap<String, String> {
        val versionCode =  attendance.currentVersion()
        val params = HashMap<String, String>()
        params["mydata"] = base64 ?: ""
        // For example, latitude 30.9, longitude 77.1 and accuracy 12.5 start the string as
        // 30.9&77.1&acc=12.5. A null time, provider, isOutside or reason is written as the text
        // null.
        var location = "$latitude&$longitude&acc=$accuracy&time=$time&pro=$provider&isMock=$fromMockProvider&OS=Android&outside=$isOutside&outside_reason=$reason"
        if (attendanceType == "EMP"){
            // The code typed into faculty_code is trimmed and uppercased with Locale.US, so the
            // result does not depend on the device locale; the GENERAL student branch reads the
            // same field as admission_no.
            val facultyCode = attendance.findViewById<AutoCompleteTextView>(R.id.faculty_code).text.toString().trim().uppercase(Locale.US)
            params["employee_number"] = facultyCode
            params["app_version"] = versionCode.toString() //Add Version code parameter
            params["updte"]= "1"

        } else if (attendanceType == "STUDENT" && attendanceMode == "HOSTEL"){
            params["student_id"] = studentId
            // A null hostel_id falls back to the text EMP.
            params["hostel_id"] = hostel_id ?: "EMP"
            // Students send the version inside location, while employees send it as a separate
            // app_version field.
            location += "&app_version=$versionCode"  //Add Version code parameter
        } else if (attendanceType == "STUDENT" && attendanceMode == "GENERAL"){
            val facultyCode = attendance.findViewById<AutoCompleteTextView>(R.id.faculty_code).text.toString().trim().uppercase(Locale.US)
            params["admission_no"] = facultyCode
            location += "&app_version=$versionCode"

        }

        // Device fields are appended last for every type. Volley URL-encodes each value, so these
        // & separators stay inside the one location field.
        location += "&deviceID=${attendance.deviceIMEI() ?: "Not Found"}&deviceDetails=${attendance.deviceModelNumber()}&mockApps=${attendance.mockAppCountAndStatus}"
        params["location"] = location
        return params
    }
}
