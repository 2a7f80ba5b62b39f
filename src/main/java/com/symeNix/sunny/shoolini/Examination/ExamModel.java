/*
 * One exam group for the expandable list: it returns the very list it was built with as its
 * children, so later changes to that list show through, and every group starts collapsed.
 */
package com.symeNix.sunny.shoolini.Examination;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.symeNix.sunny.shoolini.Sqlite.ExaminationsHeader;

import java.util.List;

public class ExamModel implements Parent<ExaminationsHeader> {

    private List<ExaminationsHeader> examinationHeader;

    public ExamModel(List<ExaminationsHeader> examinationHeader) {
        this.examinationHeader=examinationHeader;
    }


    @Override
    public List<ExaminationsHeader> getChildList() {
        return examinationHeader;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
