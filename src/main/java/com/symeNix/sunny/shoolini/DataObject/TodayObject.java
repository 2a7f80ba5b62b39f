/*
 * Gson model of a day's lecture state: a status string, the previous time, morning and evening
 * flags, a lecture status and the list of lectures. Missing flag keys read as false, and a missing
 * lectures key leaves the list null.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TodayObject {

    @SerializedName("status")
    public String status;
    @SerializedName("previous_time")
    public String previousTime;
    @SerializedName("is_evening")
    public boolean isEvening;
    @SerializedName("is_morning")
    public boolean isMorning;
    @SerializedName("lectures")
    public List<Lectures> lectures;
    @SerializedName("lecture_status")
    public String lectureStatus;

    public static class Lectures {
        @SerializedName("subject_name")
        public String subjectName;
        @SerializedName("name")
        public String name;
        @SerializedName("code")
        public String code;
    }
}
