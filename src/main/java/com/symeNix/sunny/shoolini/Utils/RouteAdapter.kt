/*
 * List adapter that shows each string as bold white text on a blue row built with Anko. routeData
 * is only held and handed back through getData.
 */
package com.symeNix.sunny.shoolini.Utils

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.symeNix.sunny.shoolini.DataObject.RouteData

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class RouteAdapter(val list : MutableList<String> = mutableListOf()
                   , val routeData: RouteData? = null) : BaseAdapter() {
    /**
     * convertView is ignored and a new row is built on every call. parent must not be null.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return parent!!.context.relativeLayout {

            backgroundColor = Color.rgb(54,127,169)

            textView {
                padding = dip(8)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                textColor = Color.WHITE
                text = list[position]


            }
        }
    }

    /**
     * Returns the string itself. A position outside the list throws.
     */
    override fun getItem(position: Int): Any? = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = list.size

    /**
     * Returns the same list the adapter reads, so changes to it show only after the adapter is
     * notified.
     */
    val getList : MutableList<String>
        get() = list

    val getData : RouteData?
        get() = routeData
}
