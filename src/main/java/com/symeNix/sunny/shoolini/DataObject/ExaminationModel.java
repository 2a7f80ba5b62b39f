/*
 * Flattens one student's seating in one exam into a single record. It carries the exam fields
 * found in ExamRoomsObject.RoomExams, such as code, name and times, together with the student
 * fields of StudentExamSeatings, plus created and updated timestamps. Gson fills it by key name
 * and every value stays a string, so is_allowed and attendance_status are compared as text.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExaminationModel {
    @Expose
    @SerializedName("attendance_status")
    public String mAttendanceStatus;
    @Expose
    @SerializedName("last_name")
    public String mLastName;
    @Expose
    @SerializedName("end_time")
    public String mEndTime;
    @Expose
    @SerializedName("exam_id")
    public String mExamId;
    @Expose
    @SerializedName("subject_id")
    public String mSubjectId;
    @Expose
    @SerializedName("start_time")
    public String mStartTime;
    @Expose
    @SerializedName("middle_name")
    public String mMiddleName;
    @Expose
    @SerializedName("is_allowed")
    public String mIsAllowed;
    @Expose
    @SerializedName("room_detail_id")
    public String mRoomDetailId;
    @Expose
    @SerializedName("id")
    public String mId;
    @Expose
    @SerializedName("student_id")
    public String mStudentId;
    @Expose
    @SerializedName("code")
    public String mCode;
    @Expose
    @SerializedName("admission_no")
    public String mAdmissionNo;
    @Expose
    @SerializedName("created_at")
    public String mCreatedAt;
    @Expose
    @SerializedName("first_name")
    public String mFirstName;
    @Expose
    @SerializedName("name")
    public String mName;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;
}
