/*
 * Binds notification entries to rows, each showing a plain title and an HTML body with tappable
 * links. The host context picks the row layout and text size. Each bind reads the list directly,
 * so the owner must call a notify method after changing it.
 */
package com.symeNix.sunny.shoolini.ShooliniNotification

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symeNix.sunny.shoolini.Dashboard_2.Dashboard2
import com.symeNix.sunny.shoolini.DataObject.NotificationObject
import com.symeNix.sunny.shoolini.R

class NotificationAdapter(var notificationData:MutableList<NotificationObject.Data>, val ctx: Context): RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>()
{

    /**
     * Both row layouts must contain these two ids, because the holder looks them up the same way
     * whichever layout was inflated.
     */
    class NotificationViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        var titleTxt:TextView = view.findViewById(R.id.notification_label)
        var desc:TextView = view.findViewById(R.id.notification_desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {

        val layout: View
        // A Dashboard2 host gets the compact dashboard row, and any other host gets the standard
        // notification row.
        layout = if (ctx is Dashboard2) {
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.dashboard_notification, parent, false)
        } else
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.notification_inflater, parent, false)
        return NotificationViewHolder(layout)

    }

    override fun getItemCount(): Int {
        return notificationData.size
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.titleTxt?.text = notificationData[position].title
        // Dashboard rows force 14sp on both texts, while other rows keep the sizes from their
        // layout.
        if (ctx is Dashboard2)
        {
            holder.titleTxt?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            holder.desc?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        val notificationBody: Spanned
        // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationBody = Html.fromHtml(notificationData[position].body, Html.FROM_HTML_MODE_LEGACY)
        else
            notificationBody = Html.fromHtml(notificationData[position].body)
        holder?.desc?.setText(notificationBody)
        // Without this movement method, links in the parsed body are drawn but do not respond to
        // taps.
        holder?.desc?.movementMethod = LinkMovementMethod.getInstance()
    }

}
