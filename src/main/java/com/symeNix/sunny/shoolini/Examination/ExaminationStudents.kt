/*
 * Takes attendance in one exam room. The rows come from the local database through DbHelper,
 * filtered by the EXAMS and EXAMS_ROOM extras. Each mark, whether a row tap or a typed admission
 * code, is written to the database first. refresh then reloads the list and its check marks from
 * there, so the database stays the source of truth. submit posts every student's status through
 * the "exam_submit" task and closes the screen once the server reports no error.
 */
package com.symeNix.sunny.shoolini.Examination

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Sqlite.DbHelper
import com.symeNix.sunny.shoolini.Sqlite.Students
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager

import kotlinx.android.synthetic.main.activity_examination_students.*

import org.jetbrains.anko.toast

import org.json.JSONArray
import org.json.JSONObject

/**
 * Students seated in room EXAMS_ROOM for the exams EXAMS (comma-joined ids). A student is marked
 * present by admission number or by ticking the row; submit sends every mark to the server.
 */
class ExaminationStudents : AppCompatActivity() {
    private var exams = ""
    private var room = ""
    /**
     * Index-aligned with the adapter rows and replaced on each refresh, so positions from clicks
     * map straight to students.
     */
    private var students: MutableList<Students> = ArrayList()
    private lateinit var studentsAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_examination_students)
        exams = intent.getStringExtra("EXAMS") ?: ""
        room = intent.getStringExtra("EXAMS_ROOM") ?: ""
        studentsAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, ArrayList<String>())
        students_list.adapter = studentsAdapter
        students_list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // In multiple-choice mode the tap has already toggled the row, so isItemChecked gives the
        // new state, which is stored as 1 or 0.
        students_list.setOnItemClickListener { _, _, position, _ ->
            DbHelper.getInstance(this).updateStudent(students[position], if (students_list.isItemChecked(position)) 1 else 0)
            refresh()
        }
        mark_student.setOnClickListener {
            val code = admission_code.text.toString().trim()
            // A result of 0 is taken to mean no seating in these exams and this room has that
            // admission number.
            if (DbHelper.getInstance(this).markAttendance(exams, room, code) == 0) {
                toast("No student $code in this room")
            }
            // The field is cleared even when no student matched.
            admission_code.setText("")
            refresh()
        }
        submit_attendance.setOnClickListener { submit() }
        refresh()
    }

    private fun refresh() {
        students = DbHelper.getInstance(this).getStudents(exams, room)
        studentsAdapter.clear()
        studentsAdapter.addAll(students.map { "${it.admission_no}  ${it.student_name}" })
        // Each row is set both checked and unchecked from the database, so no check state from
        // before the reload can linger.
        for (i in students.indices) {
            students_list.setItemChecked(i, students[i].attendance_status == 1L)
        }
        // Example: five students with three at status 1 show "Present 3 of 5".
        students_count.text = "Present ${students.count { it.attendance_status == 1L }} of ${students.size}"
    }

    // Body: {"data":[{room_detail_id, exam_id, student_id, admission_no, attendance_status}, ...]};
    // the reply holds "error" and "response" (the message shown).
    private fun submit() {
        val marks = JSONArray()
        // Every student is sent, absent ones too, with status 0 or 1.
        for (s in students) {
            marks.put(JSONObject().put("room_detail_id", s.room_detail_id).put("exam_id", s.exam_id)
                    .put("student_id", s.student_id).put("admission_no", s.admission_no)
                    .put("attendance_status", s.attendance_status))
        }
        // Disabled to stop a double submit; any reply enables it again.
        submit_attendance.isEnabled = false
        ShooliniTaskManager<String>("exam_submit", object : AsyncGeneric {
            override fun <T> onTaskCompleted(response: T?) {
                submit_attendance.isEnabled = true
                try {
                    // A reply that is not JSON, or lacks "response" or "error", falls into the
                    // catch and shows the generic message.
                    val reply = JSONObject(response.toString())
                    toast(reply.getString("response"))
                    // The screen stays open when error is true, so the marks can be submitted
                    // again.
                    if (!reply.getBoolean("error")) {
                        finish()
                    }
                } catch (e: Exception) {
                    toast("Unable to submit attendance! Please try again.")
                }
            }
        }).execute(JSONObject().put("data", marks).toString())
    }
}
