/*
 * Runs the polling loop behind the position updates. onStartCommand stores the route ID and starts
 * a java.util.Timer whose task calls initServerRequest on each tick. The Volley reply is matched
 * to TrackMap's markers by vehicle name; each moved marker is rotated, animated and reported to
 * TrackMap. The timer field is shared state: onDestroy nulls it, and responses arriving afterwards
 * are ignored.
 */
package com.symeNix.sunny.shoolini.Services

import android.animation.ValueAnimator
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.view.animation.LinearInterpolator

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.symeNix.sunny.shoolini.DataObject.RouteData
import com.symeNix.sunny.shoolini.DataObject.UpdateData
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.TrackMap

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import org.jetbrains.anko.runOnUiThread

/**
 * Started service that polls vehicle positions for the "ID" route every 3 s, slides TrackMap
 * markers and broadcasts "com.example.transport.UPDATE".
 */
class UpdateService : Service() {
    /**
     * After a START_STICKY restart the redelivered intent is null, so a new instance keeps type
     * null and its ticks send no requests.
     */
    var type: String? = null
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }



    /**
     * Each start re-reads the ID, but the timer is created only once; a later start only changes
     * the route that the next tick requests.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent!=null){
            type=intent.getStringExtra("ID")
        }
        startTimer()
        return Service.START_STICKY;
    }
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask;

    /**
     * The null check stops repeated start commands from stacking up several timers that each poll
     * every 3 s.
     */
    private fun startTimer() {
        //set a new Timer
        if (timer == null){
        timer=Timer()

        //initialize the TimerTask's job
        initTimerTask()


        //schedule the timer: run the TimerTask right away, then every 3000ms
        timer?.schedule(timerTask, 0,3000)
        }
    }
    /**
     * A fresh TimerTask is built for each new Timer, because a java.util.TimerTask cannot be
     * scheduled a second time.
     */
    private fun initTimerTask() {
        timerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread; the actual network call is handed off to
                // the Volley queue.
                initServerRequest()
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        stopTimer();
    }


    private fun stopTimer() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    private fun initServerRequest() {
       
        if (type != null) {
            val request = GsonRequest(
                com.android.volley.Request.Method.GET,
                "https://my.campus.example/transport/transport_update_map_routes.php?update=${type}",
                UpdateData::class.java,
                object : Response.Listener<UpdateData> {
                    override fun onResponse(reply: UpdateData) {
                        val (vehicles) = reply;
                        // A null timer means the service was destroyed while this request was in
                        // flight, so the reply is dropped.
                        if (timer != null) {
                            if (vehicles.isNotEmpty()) {
                                val list = TrackMap.vehicleMarkers
                                var fraction: Float =0.0F
                                runOnUiThread {
                                    for(marker in list) {
                                        var bearing: Float = marker.rotation;
                                        // Markers whose title matches no vehicle_name in the reply
                                        // are left untouched.
                                        var data: UpdateData.Data? = findVehicleData(vehicles, marker);
                                        if (data != null) {
                                            val options = MarkerOptions()
                                                .position(
                                                    LatLng(
                                                        (data.latitude?.toDouble())!!,
                                                        data.longitude?.toDouble()!!
                                                    )
                                                )
                                            // An unchanged position skips both the rotation and
                                            // the animation, which also keeps getBearing from
                                            // receiving two identical points.
                                            if (marker.position != options.position) {
                                                // A zero delay still posts, so the rotation is
                                                // applied only after the current loop finishes.
                                                val handler = Handler()
                                                val delay = 0L  //milliseconds
                                                handler.postDelayed({
                                                    bearing = getBearing(marker.position, options.position)
                                                    marker.rotation = bearing
                                                }, delay)
                                                // slide the marker to the new position over 3 seconds
                                                val start = marker.position
                                                val animator: ValueAnimator =
                                                    ValueAnimator.ofFloat(0f, 1f)
                                                animator.duration = 3000;
                                                animator.interpolator = LinearInterpolator()
                                                // Linear interpolation between the start and target
                                                // positions: at fraction 0.5, a start of (30.0,
                                                // 77.0) and a target of (30.2, 77.4) give (30.1,
                                                // 77.2). The 3000 ms duration matches the polling
                                                // period, so each slide ends about when the next
                                                // position arrives.
                                                animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                                                    fraction = valueAnimator.getAnimatedFraction()
                                                    val lng: Double =
                                                        fraction * options.position.longitude + (1 - fraction) * start.longitude
                                                    val lat: Double =
                                                        fraction * options.position.latitude + (1 - fraction) * start.latitude
                                                    val newPos: LatLng = LatLng(lat, lng)
                                                    marker.setPosition(newPos)
                                                    // A centred anchor makes the rotation pivot around
                                                    // the icon's middle.
                                                    marker.setAnchor(0.5f, 0.5f)
                                                });

                                                animator.start();
                                            }


                                            // bearing is still the rotation from before this update,
                                            // because the posted bearing runs only after this
                                            // block.
                                            TrackMap.updateVehicleListCoordinates(
                                                RouteData.Vehicle(
                                                    data.vehicle_id,
                                                    data.vehicle_name,
                                                    data.latitude,
                                                    data.longitude,
                                                    data.vehicle_mobile
                                                ), bearing
                                            )


                                        }
                                    }

                                }
                                // Sent only when the reply is non-empty and the timer is still
                                // running; the intent carries no extras.
                                val intent = Intent("com.example.transport.UPDATE");
                                LocalBroadcastManager.getInstance(this@UpdateService)
                                    .sendBroadcast(intent);
                            }
                        }
                    }
                },
                Response.ErrorListener { e -> e.printStackTrace() });
            VolleySingleton
                .getInstance(this)
                .addToRequestQueue(request);
        }
    }

    /**
     * Turns the movement into a compass-style angle, using a separate formula for each quadrant of
     * travel. Examples: (0,0)→(1,1) gives atan(1)=45; (1,0)→(0,1) gives 90−45+90=135. Due east,
     * (0,0)→(0,1), divides by a zero deltaLat, giving atan(∞)=90 and so 90. A null start returns
     * −1; two identical points would give NaN, which the caller avoids.
     */
    fun getBearing( stPos: LatLng?,  newPos: LatLng):Float {
        if (stPos != null) {
            val deltaLat: Double = abs(stPos.latitude - newPos.latitude)
            val deltaLng: Double = abs(stPos.longitude - newPos.longitude)
            if (stPos.latitude < newPos.latitude && stPos.longitude < newPos.longitude) {
                return Math.toDegrees(Math.atan(deltaLng / deltaLat)).toFloat();
            } else if (stPos.latitude >= newPos.latitude && stPos.longitude < newPos.longitude) {
                return (90 - Math.toDegrees(Math.atan(deltaLng / deltaLat)) + 90).toFloat();
            } else if (stPos.latitude >= newPos.latitude && stPos.longitude >= newPos.longitude) {
                return (Math.toDegrees(Math.atan(deltaLng / deltaLat)) + 180).toFloat();
            } else if (stPos.latitude < newPos.latitude && stPos.longitude >= newPos.longitude) {
                return (90 - Math.toDegrees(Math.atan(deltaLng / deltaLat)) + 270).toFloat();
            }
        }
        return (-1).toFloat();
    }

    /**
     * Linear search by name; when names repeat the first entry wins, and null means that marker
     * has no data in this reply.
     */
    fun findVehicleData(data: List<UpdateData.Data>, marker: Marker): UpdateData.Data? {
        for(k in data) {
            if (k.vehicle_name == marker.title) {
                return k;
            }
        }
        return null;
    }
}
