/*
 * Holds the attendance response that Gson fills from JSON, with each field bound to the key named
 * in its @SerializedName. A key missing from the JSON leaves its field at the Java default of 0,
 * false or null. The hostels array is read into a list of nested Hostels objects.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Attendance {
    @Expose
    @SerializedName("hostel_id")
    public String mHostelId;
    @Expose
    @SerializedName("hostels")
    public List<Hostels> mHostels;
    @Expose
    @SerializedName("hosteler")
    public int mHosteler;
    @Expose
    @SerializedName("hostelAttendanceOpen")
    public int mHostelattendanceopen;
    @Expose
    @SerializedName("studentAttendanceOpen")
    public int mStudentattendanceopen;
    @Expose
    @SerializedName("student_id")
    public String mStudentId;
    @Expose
    @SerializedName("status")
    public int mStatus;
    @Expose
    @SerializedName("error")
    public boolean mError;

    /**
     * One hostel entry; every value, coordinates and diameter included, arrives as a string, so
     * callers must parse numbers themselves.
     */
    public static class Hostels {

        @Expose
        @SerializedName("latitude")
        public String mLatitude;
        @Expose
        @SerializedName("hostel_name")
        public String mHostelName;
        @Expose
        @SerializedName("longitude")
        public String mLongitude;
        @Expose
        @SerializedName("status")
        public String mStatus;
        @Expose
        @SerializedName("diameter")
        public String mDiameter;
        @Expose
        @SerializedName("id")
        public String mId;
        @Expose
        @SerializedName("shape")
        public String mShape;

    }
}
