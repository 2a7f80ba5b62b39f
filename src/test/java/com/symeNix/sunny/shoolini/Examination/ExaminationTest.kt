/*
 * Drives the exam screens under Robolectric. The exam list is opened the way a launcher opens its
 * Examination entry, its date-and-room groups are expanded and collapsed, and exams are checked.
 * The checked ids are then carried into ExaminationStudents, where students are marked and
 * submitted. The database file is deleted before each test, so every exam and mark a test sees
 * comes either from the server or from the test's own inserts. Rows are compared as lists of their
 * shown texts.
 */
package com.symeNix.sunny.shoolini.Examination

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.symeNix.sunny.shoolini.DataObject.ExaminationModel
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Sqlite.DbHelper
import com.symeNix.sunny.shoolini.idleUntil
import com.symeNix.sunny.shoolini.offline
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExaminationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshDatabase() {
        server.LocalServers.start()
        // DbHelper keeps its first context in a static: each test starts on its own empty database
        DbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // This runs after the reset above, so the next DbHelper.getInstance opens a new, empty
        // file under this name.
        app.deleteDatabase("ShooliniDb")
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        idleUntil(what, 20_000, cond = cond)
        // One more idle runs main-looper work that was posted while the condition was being met,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the tree depth first, collecting the text of every shown TextView. Button, and with it
     * CheckBox, is a TextView subclass, so controls are left out and only labels remain.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown && v !is Button) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app's MAIN/LAUNCHER entries, as a launcher lists them. */
    private fun launcherEntries() = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)

    /** The exam list, opened as a launcher opens its "Examination" entry. */
    private fun examList(): RecyclerView {
        // single fails the test unless exactly one launcher entry is labelled Examination.
        val entry = launcherEntries().single { it.loadLabel(app.packageManager).toString() == "Examination" }.activityInfo
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(entry.packageName, entry.name)
        @Suppress("UNCHECKED_CAST")
        val list = Robolectric.buildActivity(Class.forName(entry.name) as Class<out Activity>, intent).setup().visible().get()
            .findViewById<RecyclerView>(R.id.examination_recycler)
        // The server's data gives two groups, and both the adapter count and the laid-out children
        // must reach two before rows can be read.
        waitFor("exam groups") { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        return list
    }

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    @Test
    fun listsExamsGroupedByDateAndRoomAndFallsBackToStoredRows() {
        // Sorting makes this check ignore order: the app must expose exactly its main entry and
        // the Examination entry.
        assertEquals(listOf(app.getString(R.string.app_name), "Examination").sorted(), launcherEntries().map { it.loadLabel(app.packageManager).toString() }.sorted())
        val list = examList()
        assertEquals(listOf(listOf("Mon, 02 Dec 2024", "Room Block A 101"), listOf("Tue, 03 Dec 2024", "Room Block B 202")), rows(list))
        list.getChildAt(0).performClick()
        // The open group's two exams are laid out under its header, giving header, two exams and
        // the second header: four children.
        waitFor("first group open") { list.childCount == 4 }
        assertEquals(listOf("Data Structures", "09:30:00 To 12:30:00"), rows(list)[1])
        assertEquals(listOf("Operating Systems", "14:00:00 To 16:00:00"), rows(list)[2])
        list.getChildAt(3).performClick()
        // Child 3 is the second header. Opening it closes the first group, leaving header, header
        // and Compilers: three children, with the exam at index 2.
        waitFor("only the second group open") { list.childCount == 3 }
        assertEquals(listOf("Compilers", "09:30:00 To 12:30:00"), rows(list)[2])

        // the server can't be reached: the stored exams are shown, with a toast
        offline {
            val stored = examList()
            assertEquals("Unable to connect tp server! Showing local data.", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("Mon, 02 Dec 2024", "Room Block A 101"), rows(stored)[0])
        }
    }

    /**
     * Header rows have no checkbox, so findViewById gives null there, and the == true test drops
     * them along with unchecked rows.
     */
    private fun checkedRows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<CheckBox>(R.id.exam_selected_checkbox)?.isChecked == true }.map { it.findViewById<TextView>(R.id.exam_name).text }

    @Test
    fun aRowScrolledIntoViewShowsItsOwnExamsCheck() {
        DbHelper.getInstance(app).use { // nine more exams in the first group, 11:30 to 19:30
            // Exam ids 81 to 89 go into room detail 4, which is the first group's room.
            for (i in 1..9) insert("Examination", "room_detail_id" to "4", "exam_id" to "8$i", "name" to "Elective $i",
                "start_time" to "2024-12-02 1$i:30:00", "end_time" to "2024-12-02 1$i:45:00")
        }
        val list = examList()
        list.layoutParams.height = 150 // room for about two rows
        list.requestLayout()
        list.getChildAt(0).performClick()
        waitFor("first group open") { list.childCount > 1 }
        list.getChildAt(1).findViewById<CheckBox>(R.id.exam_selected_checkbox).performClick()
        // Makes twenty scrolls of 40 px, 800 px in all, idling after each so rows scrolled into
        // view are rebound, and collects the checked names seen at every step.
        val shown = (1..20).flatMap { list.scrollBy(0, 40); shadowOf(Looper.getMainLooper()).idle(); checkedRows(list) }
        // Only the exam checked before scrolling may ever show as checked; a rebound row that kept
        // a previous row's check would add a name here.
        assertEquals(setOf("Data Structures"), shown.map { it.toString() }.toSet())
        // Position 11 belongs to a different exam than the checked one, yet the extra carries only
        // 70: attendance goes to the group's checked exams, not to the tapped row's own exam.
        list.findViewHolderForAdapterPosition(11)!!.itemView.findViewById<View>(R.id.take_attendance).performClick()
        assertEquals("70", shadowOf(app).nextStartedActivity.getStringExtra("EXAMS"))
    }

    /**
     * Builds one inner list per room_detail_id, in the order in which groupBy first meets each
     * room.
     */
    private fun groupAdapter() = Examination.ExaminationAdapter(app, DbHelper.getInstance(app).getAllExams()!!.groupBy { it.room_detail_id }.values.toList())

    @Test
    fun theGroupAdapterClearsARecycledRowsExams() {
        examList()
        val adapter = groupAdapter()
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // Binding group 0 and then group 1 into one holder is what recycling does. Group 1 has one
        // exam, so the container must end up with one row and none of group 0's.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(1, holder.examContainer!!.childCount)
    }

    @Test
    fun theGroupAdapterBuildsRowsForAHolderBoundAfterAToggle() {
        examList()
        val adapter = groupAdapter()
        val first = adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, 0) }
        ((first.examContainer!!.getChildAt(0) as LinearLayout).getChildAt(2) as CheckBox).performClick()
        val second = adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, 1) }
        assertEquals(1, second.examContainer!!.childCount)
    }

    @Test
    fun storesAnExamsSeatedStudent() {
        val seat = Gson().fromJson("""{"exam_id": "90", "room_detail_id": "7", "student_id": "601", "admission_no": "GF202001",
            "first_name": "Mira", "middle_name": "", "last_name": "Rao", "name": "Networks", "code": "CS301"}""", ExaminationModel::class.java)
        assertEquals(1, DbHelper.getInstance(app).insertStudents(listOf(seat)))
        // Names are joined as first, middle and last with single spaces, so the empty middle name
        // leaves two spaces.
        assertEquals(listOf("Mira  Rao"), DbHelper.getInstance(app).getStudents("90", "7").map { it.student_name })
    }

    @Test
    fun allExamsReadsTheStoredExams() {
        examList()
        assertEquals(listOf("Data Structures", "Operating Systems", "Compilers"), DbHelper.getInstance(app).allExams()!!.map { it.name })
    }

    private fun students(exams: String, room: String): ListView {
        val intent = android.content.Intent(app, ExaminationStudents::class.java).putExtra("EXAMS", exams).putExtra("EXAMS_ROOM", room)
        return Robolectric.buildActivity(ExaminationStudents::class.java, intent).setup().visible().get()
            .findViewById(R.id.students_list)
    }

    /**
     * Reads checked items as the adapter's strings. isItemChecked only reports checks when the
     * list uses a choice mode.
     */
    private fun checked(list: ListView) = (0 until list.count).filter { list.isItemChecked(it) }.map { list.adapter.getItem(it) as String }

    @Test
    fun marksTheRoomsStudentsAndSubmitsThemToTheServer() {
        val list = examList()
        list.getChildAt(0).performClick()
        waitFor("first group open") { list.childCount == 4 }
        for (i in 1..2) {
            list.getChildAt(i).findViewById<CheckBox>(R.id.exam_selected_checkbox).performClick()
            // Each tap rebinds rows, so the looper is drained before the next child is looked up.
            shadowOf(Looper.getMainLooper()).idle()
        }
        list.getChildAt(2).findViewById<View>(R.id.take_attendance).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ExaminationStudents::class.java.name, intent.component!!.className)
        // The checked ids arrive joined with commas, and the room arrives as its room_detail_id.
        assertEquals("70,71", intent.getStringExtra("EXAMS"))
        assertEquals("4", intent.getStringExtra("EXAMS_ROOM"))

        val seated = students("70,71", "4")
        val screen = seated.rootView
        // There is one line per seating, so a student sitting both chosen exams is listed twice.
        assertEquals(listOf("GF201901  Asha K Verma", "GF201902  Karan  Negi", "GF201901  Asha K Verma"),
            (0 until seated.count).map { seated.adapter.getItem(it) })
        val code = screen.findViewById<EditText>(R.id.admission_code)
        code.setText("GF209999")
        screen.findViewById<View>(R.id.mark_student).performClick()
        assertEquals("No student GF209999 in this room", ShadowToast.getTextOfLatestToast())
        code.setText("GF201901")
        screen.findViewById<View>(R.id.mark_student).performClick()
        // Marking by code checks every row with that admission number, here both seatings of the
        // same student.
        assertEquals(listOf("GF201901  Asha K Verma", "GF201901  Asha K Verma"), checked(seated))
        seated.performItemClick(seated.adapter.getView(1, null, seated), 1, 1)
        assertEquals(3, checked(seated).size)
        assertEquals("Present 3 of 3", screen.findViewById<TextView>(R.id.students_count).text)

        screen.findViewById<View>(R.id.submit_attendance).performClick()
        val activity = seated.context as ExaminationStudents
        waitFor("submitted") { activity.isFinishing }
        assertEquals("Attendance saved for 3 seatings", ShadowToast.getTextOfLatestToast())

        // a new device: the marks come back from the server with the next exam fetch
        freshDatabase()
        examList()
        assertEquals(3, checked(students("70,71", "4")).size)
        // Exam 72 in room 6 was not part of the submission, so nothing is checked there.
        assertEquals(0, checked(students("72", "6")).size)
    }
}
