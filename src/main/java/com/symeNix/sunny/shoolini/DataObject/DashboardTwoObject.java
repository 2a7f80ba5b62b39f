/*
 * Carries a dashboard response with three arrays, details, notifications and timetable entries,
 * each read by Gson into a list of its nested type. The outer class and every nested class
 * implement Serializable, because Java serialization of the whole object fails if any object
 * reached from it is not serializable. The List implementation Gson creates for these fields by
 * default, ArrayList, is serializable too.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DashboardTwoObject implements Serializable {
    @SerializedName("Details")
    public List<Details> mDetails;
    @SerializedName("notification")
    public List<Notification> mNotification;
    @SerializedName("timetable")
    public List<Timetable> mTimetable;

    public static class Details implements Serializable {

        @SerializedName("day_hours")
        public String mDayHours;
        @SerializedName("subject_id")
        public String mSubjectId;
        @SerializedName("date")
        public String mDate;
        @SerializedName("id")
        public String mId;
        @SerializedName("name")
        public String mName;
        @SerializedName("time_out")
        public String mTimeOut;
        @SerializedName("code")
        public String mCode;
        /**
         * Starts at "0" so a record whose JSON has no percentage key still holds a number string;
         * Gson runs the implicit no-argument constructor, so this initializer applies before any
         * key is read.
         */
        @SerializedName("percentage")
        public String mPercentage = "0";
        @SerializedName("first_name")
        public String mFirstName;
        @SerializedName("middle_name")
        public String mMiddleName;
        @SerializedName("programme_name")
        public String mProgrammeName;
        @SerializedName("last_name")
        public String mLastName;
        @SerializedName("time_in")
        public String mTimeIn;
    }

    public static class Timetable implements Serializable {

        @SerializedName("start_time")
        public String mStartTime;
        @SerializedName("name")
        public String mName;
        @SerializedName("subject_name")
        public String mSubjectName;
    }

    public static class Notification implements Serializable {
        @SerializedName("title")
        public String mTitle;
        @SerializedName("body")
        public String mBody;
    }
}
