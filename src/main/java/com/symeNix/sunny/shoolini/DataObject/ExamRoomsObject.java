/*
 * Describes exam seating as a three-level tree read by Gson: each Data entry is a room on an exam
 * date, holding RoomExams, and each exam holds its StudentExamSeatings. The levels repeat keys
 * such as room_detail_id and exam_id, so a seating row can be matched back to its exam and room
 * without walking up the tree. Every value is a string, so ids, times and flags are parsed or
 * compared as text.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExamRoomsObject {
    @Expose
    @SerializedName("status")
    public String mStatus;
    @Expose
    @SerializedName("data")
    public List<Data> mData;

    /**
     * One student's seat in one exam; is_allowed and attendance_status are kept as the raw strings
     * the server sent.
     */
    public static class StudentExamSeatings {
        @Expose
        @SerializedName("admission_no")
        public String mAdmissionNo;
        @Expose
        @SerializedName("is_allowed")
        public String mIsAllowed;
        @Expose
        @SerializedName("last_name")
        public String mLastName;
        @Expose
        @SerializedName("id")
        public String mId;
        @Expose
        @SerializedName("attendance_status")
        public String mAttendanceStatus;
        @Expose
        @SerializedName("room_detail_id")
        public String mRoomDetailId;
        @Expose
        @SerializedName("first_name")
        public String mFirstName;
        @Expose
        @SerializedName("middle_name")
        public String mMiddleName;
        @Expose
        @SerializedName("student_id")
        public String mStudentId;
        @Expose
        @SerializedName("exam_id")
        public String mExamId;

    }

    /**
     * One exam held in a room, with its group, its time range and the list of students seated for
     * it.
     */
    public static class RoomExams {
        @Expose
        @SerializedName("exam_group_name")
        public String mExamGroupName;
        @Expose
        @SerializedName("end_time")
        public String mEndTime;
        @Expose
        @SerializedName("subject_id")
        public String mSubjectId;
        @Expose
        @SerializedName("code")
        public String mCode;
        @Expose
        @SerializedName("start_time")
        public String mStartTime;
        @Expose
        @SerializedName("room_detail_id")
        public String mRoomDetailId;
        @Expose
        @SerializedName("exam_group_id")
        public String mExamGroupId;
        @Expose
        @SerializedName("name")
        public String mName;
        @Expose
        @SerializedName("exam_id")
        public String mExamId;
        @Expose
        @SerializedName("student_exam_seatings")
        public List<StudentExamSeatings> mStudentExamSeatings;

    }

    /**
     * Top-level entry grouping the exams of one room on one date.
     */
    public static class Data {
        @Expose
        @SerializedName("room_detail_id")
        public String mRoomDetailId;
        @Expose
        @SerializedName("room_name")
        public String mRoomName;
        @Expose
        @SerializedName("exam_date")
        public String mExamDate;
        @Expose
        @SerializedName("room_exams")
        public List<RoomExams> mRoomExams;

    }
}
