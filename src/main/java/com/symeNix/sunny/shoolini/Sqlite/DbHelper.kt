/*
 * Keeps a local SQLite copy of users, exam rooms, their examinations and student seatings, and
 * records student attendance in it. Callers get the single helper from getInstance, and nearly
 * every method then works on that companion instance inside Anko's use block, so a method run
 * before getInstance does nothing and returns its empty or zero value. Bulk writers look each
 * incoming row up by its identifying columns before they insert it or update it. Readers select
 * fixed column lists and parse them into row classes, and two updaters change attendance_status.
 */
package com.symeNix.sunny.shoolini.Sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.symeNix.sunny.shoolini.DataObject.ExaminationModel
import com.symeNix.sunny.shoolini.DataObject.ExamRoomsObject
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.DEFAULT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Opens the database named ShooliniDb at schema version 1; onCreate builds the four tables and
 * onUpgrade rebuilds them when that number rises.
 */
class DbHelper(context: Context) : ManagedSQLiteOpenHelper(context, "ShooliniDb", null, 1) {

    companion object {
        /**
         * Shared by every method below through instance?.use; it stays null until getInstance has
         * run once.
         */
        private var instance: DbHelper? = null

        /**
         * Synchronized so that two threads calling at once cannot both see null and build two
         * helpers. It stores the application context, so the singleton holds no reference to the
         * caller's own context.
         */
        @Synchronized
        fun getInstance(context: Context): DbHelper {
            if (instance == null) {
                instance = DbHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Every table has an autoincrement id, but rows are matched by their business columns.
     * Students.room_detail_id has INTEGER affinity while the other tables keep room_detail_id as
     * TEXT. Numeric text written to Students is stored as an integer, and SQLite applies the same
     * affinity to a quoted value in a comparison, so '7' still matches 7.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.createTable("Users", false,
                "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                "user_id" to TEXT,
                "status" to TEXT,
                "image" to TEXT)

        db?.createTable("Rooms", false,
                "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                "exam_date" to TEXT,
                "room_name" to TEXT,
                "room_detail_id" to TEXT)

        db?.createTable("Examination", false,
                "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                "room_detail_id" to TEXT,
                "exam_id" to TEXT,
                "exam_group_id" to TEXT,
                "exam_group_name" to TEXT,
                "subject_id" to TEXT,
                "name" to TEXT,
                "code" to TEXT,
                "start_time" to TEXT,
                "end_time" to TEXT)

        // attendance_status and is_allowed default to 0, so a student counts as absent and not
        // allowed until a value is written.
        db?.createTable("Students", false,
                "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                "room_detail_id" to INTEGER + NOT_NULL,
                "exam_id" to TEXT,
                "student_id" to TEXT,
                "admission_no" to TEXT,
                "student_name" to TEXT,
                "attendance_status" to INTEGER + DEFAULT("0"),
                "is_allowed" to INTEGER + DEFAULT("0"))
    }

    /**
     * Drops all four tables and runs onCreate again, so a version change throws away every cached
     * row rather than migrating it.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.dropTable("Users", true)
        db?.dropTable("Examination", true)
        db?.dropTable("Students", true)
        db?.dropTable("Rooms", true)
        onCreate(db)
    }

    /**
     * Upserts users keyed on user_id. For an existing user only status is rewritten and the stored
     * image is kept. A new user gets all three columns. Duplicate user_ids inside one list are
     * handled in order, so the second one updates the row the first one inserted.
     */
    fun insertOrUpdate(users: List<UsersObj>) {
        instance?.use {
            for (obj in users) {
                select("Users").whereArgs("(user_id = {user_id})",
                        "user_id" to obj.user_id).exec {
                    if (count > 0) {
                        Log.e("No record found", "Yes")
                        update("Users",
                                "status" to obj.status)
                                .whereArgs("user_id = {user_id}",
                                        "user_id" to obj.user_id)
                                .exec()
                    } else {
                        Log.e("record found", "Yes")
                        insert("Users",
                                "user_id" to obj.user_id,
                                "status" to obj.status,
                                "image" to obj.image)
                    }
                }
            }
        }
    }

    /**
     * Inserts each student seating that does not yet match on exam_id, student_id and
     * admission_no, and skips matches without changing them. The result is the total row count of
     * Students after the loop, not the number inserted, or 0 when there is no instance.
     */
    fun insertStudents(students: List<ExaminationModel>) = instance?.use {
        for (model in students) {
            select("Students").whereArgs("(exam_id = {exam_id} and student_id = {student_id} and admission_no = {admission_no})",
                    "exam_id" to model.mExamId,
                    "student_id" to model.mStudentId,
                    "admission_no" to model.mAdmissionNo
            ).exec {
                if (count > 0) {
                    Log.e("No record found", "Yes")
                } else {
                    Log.e("record found", "Yes")
                    insert("Students",
                            "exam_id" to model.mExamId,
                            "student_id" to model.mStudentId,
                            "admission_no" to model.mAdmissionNo,
                            "room_detail_id" to model.mRoomDetailId,
                            "student_name" to model.mFirstName + " " + model.mMiddleName + " " + model.mLastName,
                            "attendance_status" to model.mAttendanceStatus,
                            "is_allowed" to model.mIsAllowed)
                }
            }
        }

        val cursor = rawQuery("SELECT  * FROM Students", null)
        cursor.use { it.count }
    } ?: 0

    // Stores the room with its exams and seatings, updating seatings that already exist;
    // returns the number of student rows afterwards.
    fun saveRoom(room: ExamRoomsObject.Data) = instance?.use {
        // A room is identified by date, name and room_detail_id together. If it already exists,
        // each exam and seating is checked one by one. If it is new, everything below it is
        // inserted without any checks.
        select("Rooms").whereArgs("(exam_date = {exam_date} and room_name = {room_name} and room_detail_id = {room_detail_id})",
                "exam_date" to room.mExamDate,
                "room_name" to room.mRoomName,
                "room_detail_id" to room.mRoomDetailId).exec {
            if (count > 0) {
                for (exam in room.mRoomExams) {
                    // An exam counts as existing only when all nine columns are equal, so a
                    // changed start_time makes it a new exam. insertExam then adds it again
                    // together with all of its seatings.
                    select("Examination")
                            .whereArgs("(exam_id = {exam_id} and exam_group_id = {exam_group_id} and room_detail_id = {room_detail_id} and exam_group_name = {exam_group_name} and subject_id = {subject_id} and name = {name} and code = {code} and start_time = {start_time} and end_time = {end_time})",
                                    "exam_id" to exam.mExamId,
                                    "exam_group_id" to exam.mExamGroupId,
                                    "room_detail_id" to exam.mRoomDetailId,
                                    "exam_group_name" to exam.mExamGroupName,
                                    "subject_id" to exam.mSubjectId,
                                    "name" to exam.mName,
                                    "code" to exam.mCode,
                                    "start_time" to exam.mStartTime,
                                    "end_time" to exam.mEndTime).exec {
                                if (count > 0) {
                                    for (seating in exam.mStudentExamSeatings) {
                                        // The seating lookup includes student_name, but the update
                                        // below leaves it out of its filter. If the name differs,
                                        // the lookup misses and a new row is inserted. If it
                                        // matches, every row for that room, exam, admission_no and
                                        // student_id gets the new attendance_status and
                                        // is_allowed.
                                        select("Students")
                                                .whereArgs("(room_detail_id = {room_detail_id} and exam_id = {exam_id} and student_id = {student_id} and admission_no = {admission_no} and student_name = {student_name})",
                                                        "room_detail_id" to seating.mRoomDetailId,
                                                        "exam_id" to seating.mExamId,
                                                        "student_id" to seating.mStudentId,
                                                        "admission_no" to seating.mAdmissionNo,
                                                        "student_name" to seating.mFirstName + " " + seating.mMiddleName + " " + seating.mLastName).exec {
                                                    if (count > 0) {
                                                        Log.d("Db Helper => ", "Student")
                                                        update("Students",
                                                                "attendance_status" to seating.mAttendanceStatus,
                                                                "is_allowed" to seating.mIsAllowed)
                                                                .whereArgs("room_detail_id = {room_detail_id} and exam_id = {exam_id} and admission_no = {admission_no} and student_id = {student_id}",
                                                                        "room_detail_id" to seating.mRoomDetailId,
                                                                        "exam_id" to seating.mExamId,
                                                                        "admission_no" to seating.mAdmissionNo,
                                                                        "student_id" to seating.mStudentId)
                                                                .exec()
                                                    } else {
                                                        // insertStudent opens use on instance again inside
                                                        // this use block. Anko counts nested opens, so the
                                                        // database stays open until the outer block ends.
                                                        insertStudent(
                                                                seating, instance)
                                                    }
                                                }
                                    }
                                    Log.d("Db Helper => ", "Exams")
                                } else {
                                    insertExam(exam, instance)
                                }
                            }
                }

                Log.d("Db Helper => ", "Rooms")

            } else {
                insert("Rooms",
                        "exam_date" to room.mExamDate,
                        "room_name" to room.mRoomName,
                        "room_detail_id" to room.mRoomDetailId)

                for (exam in room.mRoomExams) {
                    insertExam(exam, instance)
                }
            }
        }

        // Like insertStudents, this returns the whole Students row count after the save, or 0 when
        // there is no instance.
        val cursor = rawQuery("SELECT  * FROM Students", null)
        cursor.use { it.count }
    } ?: 0

    /**
     * Writes one Students row from a seating, with the name joined as in insertStudents. The db
     * argument is the helper whose use block supplies the database.
     */
    internal fun insertStudent(student: ExamRoomsObject.StudentExamSeatings?, db: DbHelper?) {
        db?.use {
            insert("Students",
                    "room_detail_id" to student?.mRoomDetailId,
                    "exam_id" to student?.mExamId,
                    "student_id" to student?.mStudentId,
                    "admission_no" to student?.mAdmissionNo,
                    "student_name" to student?.mFirstName + " " + student?.mMiddleName + " " + student?.mLastName,
                    "attendance_status" to student?.mAttendanceStatus,
                    "is_allowed" to student?.mIsAllowed)
        }
    }

    /**
     * Inserts one Examination row, then a Students row for each of its seatings. Nothing is
     * checked for duplicates, so callers first make sure the exam is new.
     */
    internal fun insertExam(exam: ExamRoomsObject.RoomExams?, db: DbHelper?) {
        db?.use {
            insert("Examination",
                    "exam_id" to exam?.mExamId,
                    "exam_group_id" to exam?.mExamGroupId,
                    "room_detail_id" to exam?.mRoomDetailId,
                    "exam_group_name" to exam?.mExamGroupName,
                    "subject_id" to exam?.mSubjectId,
                    "name" to exam?.mName,
                    "code" to exam?.mCode,
                    "start_time" to exam?.mStartTime,
                    "end_time" to exam?.mEndTime)

            for (seating in exam!!.mStudentExamSeatings) {
                insertStudent(seating, db)
            }
        }

    }


    /**
     * Reads five columns from every Examination row. classParser picks the ExaminationsHeaders
     * constructor whose parameter count equals the number of columns and fills it by position, so
     * the column order here must match that constructor. With no rows, the empty ArrayList is
     * returned.
     */
    fun allExams(): List<ExaminationsHeaders>? {
        var examinations: List<ExaminationsHeaders>? = ArrayList()
        instance?.use {
            select("Examination",
                    "room_detail_id,name," +
                            "code,start_time,end_time").exec {
                if (count > 0) {
                    examinations = parseList(classParser<ExaminationsHeaders>())

                }
            }
        }

        Log.e("im Returning this => ", examinations!!.size.toString())
        return examinations

    }


    /**
     * Unlike the other methods, this one gets the helper through getInstance, so it works even
     * before instance is set. Selecting every column gives id, user_id, status and image in that
     * order for the Users constructor.
     */
    fun specificUser(username: String, context: Context): List<Users>? {
        Log.e("I have this ", username)

        val database = getInstance(context)
        var users: List<Users>? = ArrayList()

        database.use {

            select("Users").whereArgs("(user_id = {user_id})",
                    "user_id" to username).exec {

                Log.e("I have here ", username)
                if (count > 0) {

                    Log.e("I have hoho ", username)


                    users = parseList(classParser<Users>())

                }
            }
        }

        Log.e("im Returning this => ", users!!.size.toString())
        return users
    }

    fun getAllExams(): List<ExaminationsHeader>? {
        var examinations: List<ExaminationsHeader>? = ArrayList()
        instance?.use {
            // Joins each exam to its room by room_detail_id, keeping only exams whose start_time
            // falls on the room's exam_date. SQLite's Date() reduces a time string such as
            // YYYY-MM-DD HH:MM:SS to YYYY-MM-DD, so exam_date must be stored in that form. Sorting
            // start_time as text is chronological only for this fixed-width format.
            select("Rooms as S, Examination as E",
                    "S.exam_date,S.room_name,S.room_detail_id,E.name," +
                            "E.start_time,E.end_time,E.exam_id").whereArgs("S.room_detail_id = E.room_detail_id and S.exam_date = Date(E.start_time)")
                    .orderBy(
                            "E.start_time", SqlOrderDirection.ASC
                    ).exec {
                if (count > 0) {
                    Log.e("im Returning this => ", count.toString())
                    examinations = parseList(classParser<ExaminationsHeader>())

                }
            }

            // These counts of Rooms and Examination are only logged and do not affect the result.
            val cursor = rawQuery("SELECT  * FROM Rooms", null)
            val result = cursor.use { it.count }
            val cursor2 = rawQuery("SELECT  * FROM Examination", null)
            val result2 = cursor2.use { it.count }

            Log.e("im Rooms this => ", result.toString())
            Log.e("im Exams this => ", result2.toString())
        }

        Log.e("im Returning this => ", examinations!!.size.toString())
        return examinations

    }

    /**
     * The exams string is placed into IN ( ) exactly as given, so it must already be a valid SQL
     * value list such as 12,15. Only room is bound through a placeholder. The result is empty when
     * nothing matches.
     */
    fun getStudents(exams: String, room: String): MutableList<Students> {
        var students: List<Students>? = ArrayList()
        instance?.use {
            select("Students").whereArgs("room_detail_id = {room_detail_id} and exam_id in (" + exams + ")",
                    "room_detail_id" to room).exec {
                if (count > 0) {
                    Log.e("im Returning this => ", count.toString())
                    students = parseList(classParser<Students>())

                }
            }

            val cursor = rawQuery("SELECT  * FROM Students", null)
            val result = cursor.use { it.count }

            Log.e("im Students this => ", result.toString())
        }

        Log.e("im Returning this => ", students!!.size.toString())
        return students as MutableList<Students>

    }

    /**
     * Sets attendance_status to 1 for the student with admission_no code in the given room, across
     * every exam in the exams list, which is spliced in the same way as in getStudents. It returns
     * the number of rows changed, which is 0 for an unknown code, or 0 when there is no instance.
     */
    fun markAttendance(exams: String, room: String, code: String) = instance?.use {
        update("Students",
                "attendance_status" to 1).whereArgs("room_detail_id = {room_detail_id} and exam_id in (" + exams + ")"
                + " and admission_no = {admission_no}",
                "room_detail_id" to room,
                "admission_no" to code).exec()
    } ?: 0

    /**
     * Sets attendance_status to isPresent, for example 1 or 0, on the rows that match the
     * student's room, exam and admission number. The result is the count of changed rows, typed as
     * Any, or 0 when there is no instance.
     */
    fun updateStudent(student: Students, isPresent: Int): Any {
        return instance?.use {
            update("Students",
                    "attendance_status" to isPresent).whereArgs("room_detail_id = {room_detail_id} and exam_id = {exam_id} and admission_no = {admission_no}",
                    "room_detail_id" to student.room_detail_id.toString(),
                    "exam_id" to student.exam_id.toString(),
                    "admission_no" to student.admission_no.toString())
                    .exec()
        } ?: 0
    }
}
