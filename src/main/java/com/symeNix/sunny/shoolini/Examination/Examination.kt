/*
 * Fetches exam room records from the server, stores each in the local database, then reads all
 * exams back and groups them by exam date and room, one expandable parent per group. examList
 * holds the groups and examModelList holds one ExamModel per group for ExamExpandableAdapter, and
 * showExams rebuilds both together. The expand listener keeps one group open, collapsing and
 * clearing every other. The nested ExaminationAdapter shows groups as plain rows in which the user
 * ticks exams and then opens ExaminationStudents with the ticked exam ids.
 */
package com.symeNix.sunny.shoolini.Examination

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.google.gson.Gson
import com.symeNix.sunny.shoolini.DataObject.ExamRoomsObject
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Sqlite.DbHelper
import com.symeNix.sunny.shoolini.Sqlite.ExaminationsHeader
import com.symeNix.sunny.shoolini.Sqlite.ExaminationsHeaders
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager

import kotlinx.android.synthetic.main.activity_examination.*

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

class Examination : AppCompatActivity() {
    /**
     * Parent position n in the adapter maps to examList[n]. showExams() rebuilds both lists together
     * in the same order to keep them aligned.
     */
    private lateinit var examList: MutableList<List<ExaminationsHeader>>
    /**
     * The same list instance is handed to the adapter in onCreate, and showExams only clears and
     * refills it.
     */
    private var examModelList: MutableList<ExamModel> = ArrayList()
    private lateinit var examinationAdapterExpand: ExamExpandableAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be initialised before the fetch starts, because showExams clears and fills it.
        examList = mutableListOf()
        setContentView(R.layout.activity_examination)
        setSupportActionBar(examination_toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        examination_toolbar.setTitleTextColor(Color.WHITE)
        examinationAdapterExpand = ExamExpandableAdapter(this@Examination, examModelList)
        examination_recycler.adapter = examinationAdapterExpand
        examination_recycler.layoutManager = LinearLayoutManager(this@Examination, LinearLayoutManager.VERTICAL, false)
        // Starts the fetch only after the adapter is attached, because showExams() notifies that
        // adapter.
        examinationDetailAsync()
        examinationAdapterExpand.setExpandCollapseListener(object : ExpandableRecyclerAdapter.ExpandCollapseListener {
            override fun onParentCollapsed(position: Int) {
                val exams = examList[position]
                clearSelection(exams)
            }

            // Only one group stays open: every other parent is collapsed and reset
            override fun onParentExpanded(position: Int) {
                // indexOf gives each group's own position because showExams() never stores two equal
                // groups.
                for (group in examList) {
                    Log.e("The index ", "  " + examList.indexOf(group) + " " + position)
                    // Example: with three groups and group 1 expanded, groups 0 and 2 are
                    // collapsed and their selection cleared, while group 1 is left alone.
                    if (examList.indexOf(group) != position) {
                        examinationAdapterExpand.collapseParent(examList.indexOf(group))
                        clearSelection(examList[examList.indexOf(group)])
                    }
                }

            }

        })
    }

    /**
     * Calls removeItem for each exam of the group, resets selectedPos to -1, sets isFromCollapse
     * and refreshes the adapter once per exam; an empty group leaves the adapter untouched.
     */
    private fun clearSelection(exams: List<ExaminationsHeader>) {
        for (ex in exams) {
            examinationAdapterExpand.removeItem(ex)
            examinationAdapterExpand.selectedPos = -1
            examinationAdapterExpand.isFromCollapse = true
            examinationAdapterExpand.notifyDataSetChanged()
        }
    }

    private fun examinationDetailAsync() {
        // A null response does nothing, so no local data is shown in that case. A parse or
        // database failure shows a toast and still displays whatever the database holds, including
        // rows saved before the failure.
        val shooliniTaskManager = ShooliniTaskManager<String>("exam", object : AsyncGeneric {
            override fun <T> onTaskCompleted(response: T?) {

                if (response != null) {
                    try {
                        val gson = Gson()
                        val testObject = gson.fromJson(response.toString(), ExamRoomsObject::class.java)
                        val dbHelper: DbHelper = DbHelper.getInstance(this@Examination)
                        // Every fetched record is stored before showExams() reads the database back.
                        for (exam in testObject.mData) {
                            val studentCount = dbHelper.saveRoom(exam)
                            Log.e("The Din => ", " => " + studentCount)
                        }
                        showExams()
                    } catch (e: Exception) {
                        toast("Unable to connect tp server! Showing local data.")
                        showExams()
                        e.printStackTrace()
                    }
                }


            }

        })
        shooliniTaskManager.execute("admin")
    }

    private fun showExams() {
        examList.clear()
        examModelList.clear()
        // A null result becomes an empty list, which yields no parents.
        val exams: List<ExaminationsHeader> = DbHelper.getInstance(this).getAllExams() ?: emptyList()
        for (exam in exams) {
            // Every exam rebuilds its full group, so exams sharing a date and room produce equal
            // lists holding the same instances in the same order, and contains keeps only the
            // first. Example: A(d1,r1), B(d1,r2), C(d1,r1) give the groups [A, C] and [B], ordered
            // by first appearance.
            val group = sameDateAndRoom(exam, exams)
            if (!examList.contains(group)) {
                examList.add(group)
            }
        }
        for (index in 0 until examList.size) {
            examModelList.add(ExamModel(examList.get(index)))
        }
        examinationAdapterExpand.notifyParentDataSetChanged(false)
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Returns every exam matching both exam_date and room_detail_id of ex, ex included, in input
     * order; the result is never empty when ex is in exams.
     */
    private fun sameDateAndRoom(ex: ExaminationsHeader, exams: List<ExaminationsHeader>): List<ExaminationsHeader> {

        val filterList = mutableListOf<ExaminationsHeader>()
        for (f in exams) {
            if (ex.exam_date == f.exam_date && ex.room_detail_id == f.room_detail_id) {
                filterList.add(f)
            }
        }
        return filterList
    }

    /**
     * Returns true at the first header in g whose start_time, name, code and room_detail_id all
     * match ex; an empty g gives false.
     */
    private fun contains(ex: ExaminationsHeaders, g: List<ExaminationsHeaders>): Boolean {
        for (examHeader in g) {
            if (ex.start_time == examHeader.start_time) {
                if (ex.name == examHeader.name) {
                    if (ex.code == examHeader.code) {
                        if (ex.room_detail_id == examHeader.room_detail_id) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
    }
    /**
     * One row per group, each listing its exams with a checkbox. Ticked exams collect in
     * checkedList, and the row of the latest tick becomes the only row whose attendance button
     * stays enabled.
     */
    class ExaminationAdapter(var ctx: Context, var examList: List<List<ExaminationsHeader>>) : RecyclerView.Adapter<ExaminationAdapter.ExaminationViewHolder>() {

        /**
         * Ticked exams; rows rebuilt from scratch restore their boxes from this list.
         */
        private var checkedList = mutableListOf<ExaminationsHeader>()
        /**
         * Adapter position of the row where a box was last ticked, null once nothing is ticked.
         */
        private var checkedPos: Int? = null
        /**
         * Set by the first checkbox toggle. After that, a bind rebuilds rows only when the holder
         * shows another position's group; otherwise it only syncs the button and checkboxes.
         */
        private var isRedraw = false
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): ExaminationViewHolder {

            val view = LayoutInflater.from(ctx).inflate(R.layout.examination_desc_list, parent, false)
            return ExaminationViewHolder(view)
        }

        override fun getItemCount(): Int {
            return examList.size
        }

        override fun onBindViewHolder(holder: ExaminationViewHolder, position: Int) {
            // Rebuilds the rows before any toggle, or when the holder last showed a different
            // group; otherwise the else branch only syncs the existing views.
            if (!isRedraw || holder.examContainer?.tag != examList[position]) {
                val exa = examList[position]
                // A recycled holder still holds the rows of the group it showed before.
                holder.examContainer?.removeAllViews()
                holder.examContainer?.tag = exa
                // Before any toggle every button is enabled; afterwards only the row at
                // checkedPos, and none while checkedPos is null.
                holder.takeAttendance?.isEnabled = !isRedraw || position == checkedPos
                for (i in 0 until exa.size) {
                    val linearLayout = LinearLayout(ctx)
                    // Name and time each take weight 44 and the checkbox weight 10.
                    linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100f)
                    linearLayout.orientation = LinearLayout.HORIZONTAL
                    val txParam = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 44f)
                    val txName = TextView(ctx)
                    txName.layoutParams = txParam
                    txName.text = exa[i].name
                    val txTime = TextView(ctx)
                    txTime.layoutParams = txParam
                    txTime.text = exa[i].start_time
                    if (holder?.examRoom != null) {
                        // Overwritten for each exam, so the label shows the last exam's room.
                        holder.examRoom!!.text = "Room " + exa[i].room_detail_id
                    }

                    try {
                        // Keeps the part after the first space of each time; if either time has no
                        // space, index 1 throws and the label keeps the raw start_time set above.
                        val startTime = exa[i].start_time.split(" ")
                        val endTime = exa[i].end_time.split(" ")
                        txTime.text = startTime[1] + " To " + endTime[1]
                    } catch (e: Exception) {
                        Log.e("End start Exception", "Exception")
                    }
                    val date = Helper.getDate(exa[i].start_time, true)
                    if (date != null && holder?.examDate != null) {
                        holder.examDate!!.text = date.toString()
                    }
                    txTime.gravity = Gravity.NO_GRAVITY
                    val checkBox = CheckBox(ctx)
                    checkBox.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)
                    checkBox.gravity = Gravity.NO_GRAVITY
                    checkBox.tag = exa[i]
                    // Set before the listener is attached, so restoring the state does not fire
                    // it.
                    checkBox.isChecked = checkedList.contains(exa[i])
                    // A tick records the exam and its row, then redraws every row so other rows
                    // take the sync branch and are unticked. An untick removes the exam; when none
                    // remain, checkedPos is cleared and all buttons become disabled.
                    checkBox.setOnCheckedChangeListener { _, isChecked ->
                        isRedraw = true
                        if (isChecked) {
                            checkedList.add(exa[i])
                            checkedPos = holder?.adapterPosition
                            notifyDataSetChanged()
                        } else if (!isChecked) {
                            if (checkedList.contains(exa[i])) {
                                checkedList.remove(exa[i])
                            }
                        }
                        if (checkedList.size == 0) {
                            checkedPos = null
                            notifyDataSetChanged()
                        }

                        Log.d("I am changed ", " value => " + isChecked + "  and size  => " + itemCount)
                    }
                    linearLayout.addView(txName)
                    linearLayout.addView(txTime)
                    linearLayout.addView(checkBox)
                    if (holder?.examContainer != null) {
                        holder.examContainer?.addView(linearLayout)
                    }

                }
                holder?.let {
                    holder.takeAttendance?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (checkedList.size > 0) {


                                // Joins ids with commas and no trailing separator, e.g. ids 4 and
                                // 7 give "4,7".
                                val sb = StringBuilder()
                                for (i in 0 until checkedList.size) {
                                    sb.append(checkedList.get(i).exam_id)
                                    if (i != checkedList.size - 1) {
                                        sb.append(",")
                                    }

                                }
                                Log.e("The exams => ", " " + sb.toString())
                                val intent = Intent(ctx, ExaminationStudents::class.java)
                                intent.putExtra("EXAMS", sb.toString())

                                // The room comes from the first ticked exam only.
                                intent.putExtra("EXAMS_ROOM", checkedList.get(0).room_detail_id)
                                ctx.startActivity(intent)
                            } else {
                                ctx.toast("Please select exam for attendance")
                            }
                        }

                    })
                }
            } else {
                // Sync branch: only the row at checkedPos keeps an enabled button.
                holder?.let { holder.takeAttendance?.isEnabled = checkedPos != null && position == checkedPos }
                if (checkedPos != null && position == checkedPos) {

                } else {
                    // Other rows lose their selection: uncheck every box in the row's container
                    val count = holder?.examContainer?.childCount
                    for (i in 0 until count!!) {
                        val linearLayout = holder.examContainer?.getChildAt(i)
                        if (linearLayout is LinearLayout) {
                            val childCount = linearLayout.childCount
                            for (j in 0 until childCount) {
                                if (linearLayout.getChildAt(j) is CheckBox) {
                                    val checkBox: CheckBox = linearLayout.getChildAt(j) as CheckBox
                                    // Unticking fires the listener attached at bind time, which
                                    // removes the exam from checkedList; this is how ticks in
                                    // other rows are dropped, and emptying the list triggers
                                    // another full redraw.
                                    checkBox.isChecked = false
                                }

                            }

                        }
                    }
                }
            }
        }

        /**
         * Looks up the four views once per inflated row; each stays null if the layout lacks its
         * id.
         */
        class ExaminationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var examRoom: TextView? = null
            var examDate: TextView? = null
            var takeAttendance: FancyButton? = null
            var examContainer: LinearLayout? = null

            init {
                examRoom = view.findViewById<TextView>(R.id.exam_room)
                examDate = view.findViewById<TextView>(R.id.exam_date)
                takeAttendance = view.findViewById<FancyButton>(R.id.take_attendance)
                examContainer = view.findViewById<LinearLayout>(R.id.examination_contaniner)
            }
        }


    }
}
