/*
 * Adapts the lecture list into rows of the todays_inflater layout, showing each lecture's
 * subjectName and a code-name line. Rows are reused through a ViewHolder kept in each view's tag.
 * getCount reads the nullable data list directly, so a null list gives no rows. The String items
 * held by the ArrayAdapter superclass are never filled or read.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.symeNix.sunny.shoolini.DataObject.TodayObject
import com.symeNix.sunny.shoolini.R

class TodaysFragmentAdapter(var ctx: Context, var data: List<TodayObject.Lectures>?) : ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        // A new row is inflated only when there is no recycled view, and its looked-up TextViews
        // are cached in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.todays_inflater, parent, false)
            viewHolder = ViewHolder()
            viewHolder.subject_name = convertView!!.findViewById(R.id.subject_name)
            viewHolder.subject_code = convertView.findViewById(R.id.subject_code)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // A missing list or a null entry leaves the recycled row showing its previous text. For
        // example, code "CS101" and name "A" give "CS101-A".
        data?.get(position)?.let {
            viewHolder.subject_name?.text = it.subjectName
            viewHolder.subject_code?.text = "${it.code}-${it.name}"
        }
        return convertView
    }

    override fun getCount(): Int {
        // The count comes from data, not from the superclass's own items, which stay empty.
        return if(data == null)0 else data!!.size
    }

    inner class ViewHolder {
        var subject_name: TextView? = null
        var subject_code: TextView? = null
    }
}
