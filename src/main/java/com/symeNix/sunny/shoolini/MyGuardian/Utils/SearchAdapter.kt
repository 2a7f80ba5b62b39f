/*
 * Feeds PlaceObject search results into a RecyclerView, inflating results_layout rows and showing
 * each name as primary text and its description as subtext.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symeNix.sunny.shoolini.R

class SearchAdapter : RecyclerView.Adapter<SearchResultHolder>() {

    var placesList = ArrayList<PlaceObject>()

    override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
        holder.view?.findViewById<TextView>(R.id.text_primary)?.text = placesList[position].name
        holder.view?.findViewById<TextView>(R.id.subtext)?.text = placesList[position].description

    }

    override fun getItemCount(): Int {
        return placesList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.results_layout, parent, false)

        return SearchResultHolder(inflater)
    }

    fun setPlaces(placeData: ArrayList<PlaceObject>) {
        // Adopts the caller's list itself rather than a copy, so a later clear() also empties the
        // caller's list.
        placesList = placeData
        notifyDataSetChanged()
    }

    fun clear() {
        placesList.clear()
        notifyDataSetChanged()
    }

    /**
     * position must lie in 0 until getItemCount(), else the list throws.
     */
    fun getPlace(position: Int): PlaceObject {
        return placesList[position]
    }

}
