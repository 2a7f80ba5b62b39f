package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symeNix.sunny.shoolini.R

class SearchAdapter : RecyclerView.Adapter<JustAdapter>() {

    var plcesList = ArrayList<PlaceObject>()

    /**
     * A null view or missing TextView is silently skipped.
     */
    override fun onBindViewHolder(holder: JustAdapter, position: Int) {
        holder.view?.findViewById<TextView>(R.id.text_primary)?.text = plcesList[position].name
        holder.view?.findViewById<TextView>(R.id.subtext)?.text = plcesList[position].description

    }

    override fun getItemCount(): Int {
        return plcesList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JustAdapter {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.results_layout, parent, false)

        return JustAdapter(inflater)
    }

    fun setPlaces(placeData: ArrayList<PlaceObject>) {
        // Keeps the caller's list itself, not a copy, so clear() also empties the caller's list.
        plcesList = placeData
        notifyDataSetChanged()
    }

    fun clear() {
        plcesList.clear()
        notifyDataSetChanged()
    }

    /**
     * Positions outside the list throw IndexOutOfBoundsException.
     */
    fun getPlace(position: Int): PlaceObject {
        return plcesList[position]
    }

}
