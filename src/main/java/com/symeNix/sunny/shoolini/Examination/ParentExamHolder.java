/*
 * Shows a group header: the date taken from the first exam's start time via Helper, and "Room "
 * plus that exam's room name. For an empty group, or when Helper returns null, neither text is
 * set, so a recycled holder keeps its old texts.
 */
package com.symeNix.sunny.shoolini.Examination;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.symeNix.sunny.shoolini.R;
import com.symeNix.sunny.shoolini.Utils.Helper;

public class ParentExamHolder extends ParentViewHolder {
    private TextView mExamTextView,mExamTextRoom;

    public ParentExamHolder(View itemView) {
        super(itemView);
        mExamTextView = itemView.findViewById(R.id.exam_date);
        mExamTextRoom=itemView.findViewById(R.id.exam_room);
    }


    public void bind(ExamModel examModel,int parentPosition) {
        if(examModel.getChildList().size()>0) {
            String date = Helper.Companion.getDate(examModel.getChildList().get(0).getStart_time(), true);
            if (date != null) {
                mExamTextView.setText(date);
                mExamTextRoom.setText("Room "+examModel.getChildList().get(0).getRoom_name());
            }
        }
    }
}
