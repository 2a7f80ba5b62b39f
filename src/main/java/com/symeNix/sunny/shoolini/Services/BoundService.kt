/*
 * Lets clients bind to this service and, once the binding intent has carried a route ID, can fetch
 * that route's vehicle updates with a Volley GET. onBind stores the "ID" extra in type and returns
 * a MyBinder, whose getService hands callers the service instance itself. The request path reads
 * type and queues the call on the shared Volley queue. On a non-empty reply it only logs the first
 * latitude and, on the UI thread, the number of TrackMap vehicle markers.
 */
package com.symeNix.sunny.shoolini.Services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.android.volley.Response
import com.symeNix.sunny.shoolini.DataObject.UpdateData
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.TrackMap

import org.jetbrains.anko.runOnUiThread

class BoundService : Service() {
    private val binder: IBinder = MyBinder()
    override fun onBind(intent: Intent?): IBinder? {
        // A null intent leaves type at whatever value it already held.
        if (intent!=null){
            type=intent.getStringExtra("ID")

        }
        return binder
    }

    /**
     * Declared inner so that getService can return the enclosing BoundService; a client casts the
     * IBinder it receives to MyBinder to reach it.
     */
    inner class MyBinder: Binder(){
        fun getService():BoundService{
            return this@BoundService
        }
    }
    var type: String? = null
    private fun initServerRequest() {
        // Nothing is sent until onBind has stored a non-null ID.
        if (type != null) {
            Log.e("Update service",type.toString())
            val request: GsonRequest<UpdateData> = GsonRequest(com.android.volley.Request.Method.GET,"http://my.campus.example/transport/transport_update_map_routes.php?update=${type}",UpdateData::class.java,
                Response.Listener<UpdateData> { reply ->
                    val (data) = reply


                    // The reply is destructured to its first component, the vehicle list; an empty
                    // list skips both the log and the UI-thread block.
                    if (data.isNotEmpty()){
                        Log.e("Update Service",data[0].latitude)
                        runOnUiThread {
                            // TrackMap's vehicle markers live in its companion, so no activity is needed.
                            val markers=TrackMap.vehicleMarkers
                            Log.e("Update service",markers.size.toString())

                        }
                    }
                },
                Response.ErrorListener { e -> e.printStackTrace() })
            VolleySingleton
                .getInstance(this)
                .addToRequestQueue(request)
        }
    }
}
