/*
 * Binds a list of DbObject records to course cards in a RecyclerView. Each card loads its image
 * with Glide from a URL built out of the record's type and image. When a card is tapped, it opens
 * DashboardWebHandler with the record's url, normalised to carry a scheme.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.symeNix.sunny.shoolini.DataObject.DbObject
import com.symeNix.sunny.shoolini.R

class CoursesAdapter(val ctx: Context, val taskList:List<DbObject>) : RecyclerView.Adapter<CoursesAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The URL is the fixed base, then type, then image, as two path segments. thumbnail(0.5f)
        // shows a half-size image first, and DiskCacheStrategy.ALL keeps the loaded images on disk
        // for later binds.
        Glide.with(ctx).load("https://my.university.example/configuration/images/" + taskList[position].type +
        "/" + taskList[position].image).thumbnail(0.5f).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView)
        holder.textView?.text = taskList[position].title
        // Opening the page needs ctx to be an Activity, both to start it and for the cast used to
        // apply the slide animation.
        holder.itemView?.setOnClickListener {
            val intent = Intent(ctx,DashboardWebHandler ::class.java).apply {
                putExtra("executeUrl",validateUrl(taskList[position].url))
            }
            ctx.startActivity(intent)
            (ctx as Activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.dashboard_item_courses_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return taskList.size
    }

    private fun validateUrl(value:String):String{
        return if (!value.startsWith("https://") && !value.startsWith("http://"))
            "https://$value"
        else
            value
    }
    /**
     * Looks up both views once, when the holder is created, so each bind reuses them rather than
     * searching the layout again.
     */
    class ViewHolder(view:View):RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.course_image)
        val textView: TextView = view.findViewById(R.id.text_courses)
    }
}
