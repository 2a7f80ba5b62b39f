/*
 * Binds one exam row of the grouped exam list and keeps checked exams within one group. The state
 * lives in the adapter: selectedPos names the group that may hold checks and checkedList holds the
 * checked exams. Checkbox listeners update both, and rebinding unchecks rows of other groups. The
 * group's last row carries the attendance button, which sends the checked exam ids to
 * ExaminationStudents.
 */
package com.symeNix.sunny.shoolini.Examination;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.symeNix.sunny.shoolini.R;
import com.symeNix.sunny.shoolini.Sqlite.ExaminationsHeader;

import mehdi.sakout.fancybuttons.FancyButton;

public class ChildExamHolder extends ChildViewHolder implements Trigger {
    private TextView mChildTextView, mChildTextTiming;
    private CheckBox mChildCheckBox;
    private FancyButton mAttendance;
    private ExamExpandableAdapter examExpandableAdapter;

    /**
     * The adapter becomes this checkbox's click listener, and this holder becomes the adapter's
     * single Trigger, replacing the one set by any earlier holder.
     */
    public ChildExamHolder(View itemView, final ExamExpandableAdapter examExpandableAdapter) {
        super(itemView);
        this.examExpandableAdapter = examExpandableAdapter;
        mChildTextView = itemView.findViewById(R.id.exam_name);
        mChildTextTiming = itemView.findViewById(R.id.exam_timing);
        mAttendance = itemView.findViewById(R.id.take_attendance);
        mChildCheckBox = itemView.findViewById(R.id.exam_selected_checkbox);
        mChildCheckBox.setOnClickListener(examExpandableAdapter);
        examExpandableAdapter.setCheckedChange(this);
    }

    public void bind(final ExaminationsHeader examination, final int parentPosition, final int childPosition, final ExamModel model) {
        mChildTextView.setText(examination.getName());
        mChildTextTiming.setText(examination.getStart_time() + " To " + examination.getEnd_time());
        // Index 1 is the text after the first space, so "day time" values show just the time; a
        // value with no space, or null, throws, and the catch keeps the full times set above.
        try {
            String start[] = examination.getStart_time().split(" ");
            String end[] = examination.getEnd_time().split(" ");
            mChildTextTiming.setText(start[1] + " To " + end[1]);
        } catch (Exception e) {
            Log.e("End start Exception", "Exception");
        }
        // Only the last exam of a group shows the button; in a group of three that is
        // childPosition 2.
        if (childPosition == model.getChildList().size() - 1) {
            mAttendance.setVisibility(View.VISIBLE);
        } else {
            mAttendance.setVisibility(View.GONE);
        }
        // Only exams of the currently selected group stay checked. The listener of the row this
        // view showed before is dropped first, so setting the check state below does not fire it.
        mChildCheckBox.setOnCheckedChangeListener(null);
        if (examExpandableAdapter.selectedPos == -1 || examExpandableAdapter.selectedPos != parentPosition) {
            mAttendance.setEnabled(false);
            mChildCheckBox.setChecked(false);
          examExpandableAdapter.removeItem(examination);
        } else {
            mAttendance.setEnabled(true);
            // Holders are recycled, so the check state is restored from checkedList, matched by
            // equals.
            mChildCheckBox.setChecked(examExpandableAdapter.checkedList.contains(examination));
        }

        // Uses this bind's parentPosition. Checking moves selectedPos to this group and requests a
        // full rebind, in which rows of other groups are unchecked and dropped from checkedList;
        // unchecking the last checked exam resets selectedPos to -1.
        mChildCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mAttendance.setEnabled(true);
                    examExpandableAdapter.selectedPos = parentPosition;
                    examExpandableAdapter.notifyDataSetChanged();
                    examExpandableAdapter.addItem(examination);
                } else {
                    examExpandableAdapter.removeItem(examination);
                    if (examExpandableAdapter.checkedList.size() == 0) {
                        examExpandableAdapter.selectedPos = -1;
                    }
                }
            }
        });

        mAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (examExpandableAdapter.checkedList.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    String roomid = "";
                    // Ids are joined with commas and no trailing one, so ids 4 and 7 give "4,7";
                    // roomid is overwritten on each pass and ends as the last checked exam's room.
                    for (int i = 0; i < examExpandableAdapter.checkedList.size(); i++) {
                        builder.append(examExpandableAdapter.checkedList.get(i).getExam_id());
                        roomid = examExpandableAdapter.checkedList.get(i).getRoom_detail_id();
                        if (i != examExpandableAdapter.checkedList.size() - 1) {
                            builder.append(",");
                        }
                    }
                    Intent intent = new Intent(examExpandableAdapter.context, ExaminationStudents.class);
                    intent.putExtra("EXAMS", builder.toString());
                    intent.putExtra("EXAMS_ROOM", roomid);
                    examExpandableAdapter.context.startActivity(intent);
                } else {
                    Toast.makeText(examExpandableAdapter.context, "Please select exam to take attendance", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called from the adapter's onClick, which a checkbox click fires after the checked-change
     * listener has run. If that click emptied checkedList, every row is rebound with selectedPos
     * at -1, which disables all attendance buttons.
     */
    @Override
    public void checkedChange(boolean isChecked) {

        if (isChecked && examExpandableAdapter.checkedList.size() == 0) {
            examExpandableAdapter.selectedPos = -1;
            examExpandableAdapter.notifyDataSetChanged();
        }
    }
}
