/*
 * Shows a screen that fetches the notification archive once on creation and lists the entries
 * allowed for the stored user type. The activity owns the list the adapter reads, so the response
 * callback clears and refills that same list and then notifies the adapter. Creating the adapter
 * before sending the request keeps that order valid. A progress dialog is shown before the request
 * is queued and dismissed in both the success and the error callback.
 */
package com.symeNix.sunny.shoolini.ShooliniNotification

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.android.volley.Request
import com.android.volley.Response
import com.symeNix.sunny.shoolini.DataObject.NotificationObject
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton

import kotlinx.android.synthetic.main.activity_shoolini_notification.*

import org.jetbrains.anko.toast

class ShooliniNotification : AppCompatActivity() {

    private lateinit var notificationAdapter: NotificationAdapter
    private lateinit var sharedPref: SharedPreferences
    /**
     * This list is shared by reference with the adapter, so replacing it instead of mutating it
     * would leave the adapter showing the old list.
     */
    private var notificationData: MutableList<NotificationObject.Data> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoolini_notification)

        val toolbar = findViewById<Toolbar>(R.id.recycler_toolbar)
        // The preferences file named default supplies the user type that the response callback
        // reads when filtering.
        sharedPref = this.getSharedPreferences("default", Context.MODE_PRIVATE)
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
        {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = "Notification"
        toolbar.setTitleTextColor(Color.WHITE)

        //set recycler adapter
        notificationAdapter = NotificationAdapter(notificationData, this)
        notification_recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        notification_recyclerView.adapter = notificationAdapter


        makeNotificationRequest()
    }


     fun makeNotificationRequest()
     {

         val acProgressFlower  = ACProgressFlower.Builder(this)
                 .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                 .themeColor(Color.WHITE)
                 .text("Campus..")
                 .fadeColor(Color.DKGRAY)
                 .build()

         // No params or headers are passed, so GsonRequest falls back to Volley's defaults, and
         // the body is parsed straight into NotificationObject.
         val dataGson:GsonRequest<NotificationObject> = GsonRequest(Request.Method.GET,    "https://portal.example/api/message_archive_notifications.php" , NotificationObject::class.java, null, null,

                         Response.Listener {
                             try {
                                 acProgressFlower.dismiss()
                                 // Clearing first means each response replaces what was shown
                                 // rather than adding to it.
                                 notificationData.clear()
                                 if (it != null) {
                                     // A missing key yields both, which matches neither named
                                     // branch below.
                                     val type = sharedPref.getString("CURRENT_NOTIFICATION_USER", "both")

                                     //filter the data based on user type
                                     for (i in 0 until it.data.size) {
                                         // Worked cases: user keeps msg_type 0 and 1, and emp
                                         // keeps 0 and 2. Any other type, including the default
                                         // both, keeps only 0, so a msg_type 2 entry under user is
                                         // dropped.
                                         if (type == "user" && ((it.data[i].msg_type == "0") || (it.data[i].msg_type == "1")))
                                             notificationData.add(it.data[i])
                                         else if (type == "emp" && ((it.data[i].msg_type == "0") || (it.data[i].msg_type == "2")))
                                             notificationData.add(it.data[i])
                                         else if (it.data[i].msg_type == "0")
                                             notificationData.add(it.data[i])
                                     }
                                     notificationAdapter.notifyDataSetChanged()
                                 }
                             } catch (ex: Exception) {
                                 // Any failure while filtering is only printed, which leaves the
                                 // list as far as it was filled and the adapter not notified.
                                 ex.printStackTrace()
                             }
                         },
                         Response.ErrorListener {
                             acProgressFlower.dismiss()
                             it.printStackTrace()
                             toast("No notification available at this moment")
                         })
         // The dialog is shown before queueing so that it already exists when either callback
         // dismisses it.
         acProgressFlower.show()
         VolleySingleton.getInstance(this).addToRequestQueue(dataGson)
     }
}
