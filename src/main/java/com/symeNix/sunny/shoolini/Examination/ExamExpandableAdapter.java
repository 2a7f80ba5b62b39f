/*
 * Expandable list adapter showing exam groups as parents and exams as children. It holds the
 * selection state the child rows share: selectedPos, the group allowed to have checked exams or -1
 * for none, and checkedList, the checked exams. Child holders read and write these fields
 * directly, and the adapter relays checkbox clicks to one registered Trigger.
 */
package com.symeNix.sunny.shoolini.Examination;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.symeNix.sunny.shoolini.R;
import com.symeNix.sunny.shoolini.Sqlite.ExaminationsHeader;

import java.util.ArrayList;
import java.util.List;

public class ExamExpandableAdapter extends ExpandableRecyclerAdapter<ExamModel, ExaminationsHeader, ParentExamHolder, ChildExamHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    private List<ExamModel> parentList;
    int selectedPos = -1;
    Context context;
    private Trigger checkedChange;
    /**
     * Kept in the order exams were checked, which sets the order of exam ids in the attendance
     * request.
     */
    List<ExaminationsHeader> checkedList = new ArrayList<ExaminationsHeader>();
    boolean isFromCollapse = false;

    public ExamExpandableAdapter(Context context, List<ExamModel> parentList) {
        super(parentList);
        this.parentList = parentList;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }
    void addItem(ExaminationsHeader obj) {
        checkedList.add(obj);
    }
    /**
     * Removes one matching entry by equals; an exam not in the list is ignored.
     */
    public void  removeItem(ExaminationsHeader obj){
        if(checkedList.contains(obj)){
            checkedList.remove(obj);
        }
    }

    @Override
    public ParentExamHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View parentView = mInflater.inflate(R.layout.parent_exam_layout, parentViewGroup, false);
        return new ParentExamHolder(parentView);
    }

    @Override
    public ChildExamHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View childView = mInflater.inflate(R.layout.child_exam_layout, childViewGroup, false);
        return new ChildExamHolder(childView, this);
    }

    @Override
    public void onBindParentViewHolder(ParentExamHolder parentViewHolder, int parentPosition, ExamModel examModel) {
        parentViewHolder.bind(examModel, parentPosition);
    }

    @Override
    public void onBindChildViewHolder(ChildExamHolder childViewHolder, int parentPosition, int childPosition, ExaminationsHeader examination) {
        // Passes the whole group so the row can tell whether it is the group's last exam.
        childViewHolder.bind(examination, parentPosition, childPosition, parentList.get(parentPosition));
    }

    /**
     * Keeps only the latest Trigger; each new child holder calls this from its constructor and
     * replaces the previous one.
     */
    void setCheckedChange(Trigger checkedChange) {
        this.checkedChange = checkedChange;
    }

    /**
     * Every child checkbox shares this listener, and it always reports true whatever the new check
     * state.
     */
    @Override
    public void onClick(View v) {
        if (checkedChange != null)
            checkedChange.checkedChange(true);
    }
}
